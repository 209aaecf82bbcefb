/*
 * Java side of a managed callback run by the Mono runtime. The static initializer registers
 * n_onFailure and n_onSuccess with the runtime before any instance exists, so the public onFailure
 * and onSuccess can forward to them. The constructor activates the managed counterpart.
 */
package com.solraria.kaas.library;

import mono.android.IGCUserPeer;

public class KAAS_CreateSessionRequestTokenCallback implements IGCUserPeer, Callback {

	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFailure:(Ljava/lang/Throwable;)V:GetOnFailure_Ljava_lang_Throwable_Handler:Com.Continental.Kaas.Library.ICallbackInvoker, Continental.Kaas\n" +
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Com.Continental.Kaas.Library.ICallbackInvoker, Continental.Kaas\n" +
			"";
		mono.android.Runtime.register ("Com.Continental.Kaas.Library.KAAS+CreateSessionRequestTokenCallback, Continental.Kaas", KAAS_CreateSessionRequestTokenCallback.class, __md_methods);
	}


	public KAAS_CreateSessionRequestTokenCallback () {
		super ();
		// Skipped when a subclass is being constructed.
		if (getClass () == KAAS_CreateSessionRequestTokenCallback.class)
			mono.android.TypeManager.Activate ("Com.Continental.Kaas.Library.KAAS+CreateSessionRequestTokenCallback, Continental.Kaas", "", this, new java.lang.Object[] {  });
	}


	public void onFailure (java.lang.Throwable p0)
	{
		n_onFailure (p0);
	}

	private native void n_onFailure (java.lang.Throwable p0);


	public void onSuccess (java.lang.Object p0)
	{
		n_onSuccess (p0);
	}

	private native void n_onSuccess (java.lang.Object p0);

	private java.util.ArrayList refList;
	/**
	 * Keeps strong references to the objects added here, so they stay reachable from Java until
	 * monodroidClearReferences; the list is created on first use.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
