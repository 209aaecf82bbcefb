/*
 * Java peer for a managed callback hosted by the Mono runtime: loading the class registers its
 * native methods, construction links the object to its managed counterpart, and onFailure and
 * onSuccess pass each call to managed code.
 */
package com.solraria.kaas.library;

import mono.android.IGCUserPeer;

public class KAAS_CommandCallback implements IGCUserPeer, Callback {

	/** @hide */
	public static final String __md_methods;
	static {
		// Each line pairs a native method and its JVM descriptor with the managed handler that
		// implements it.
		__md_methods = 
			"n_onFailure:(Ljava/lang/Throwable;)V:GetOnFailure_Ljava_lang_Throwable_Handler:Com.Continental.Kaas.Library.ICallbackInvoker, Continental.Kaas\n" +
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Com.Continental.Kaas.Library.ICallbackInvoker, Continental.Kaas\n" +
			"";
		mono.android.Runtime.register ("Com.Continental.Kaas.Library.KAAS+CommandCallback, Continental.Kaas", KAAS_CommandCallback.class, __md_methods);
	}


	public KAAS_CommandCallback () {
		super ();
		// Only an instance of exactly this class activates here; a subclass instance skips it.
		if (getClass () == KAAS_CommandCallback.class)
			mono.android.TypeManager.Activate ("Com.Continental.Kaas.Library.KAAS+CommandCallback, Continental.Kaas", "", this, new java.lang.Object[] {  });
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
