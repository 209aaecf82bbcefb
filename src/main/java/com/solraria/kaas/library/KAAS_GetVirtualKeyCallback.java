/*
 * Java peer of a managed callback hosted by the Mono runtime. Class loading registers the two
 * native methods, construction activates the managed object, and each onFailure or onSuccess call
 * is handed to managed code unchanged.
 */
package com.solraria.kaas.library;

import mono.android.IGCUserPeer;

public class KAAS_GetVirtualKeyCallback implements IGCUserPeer, Callback {

	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFailure:(Ljava/lang/Throwable;)V:GetOnFailure_Ljava_lang_Throwable_Handler:Com.Continental.Kaas.Library.ICallbackInvoker, Continental.Kaas\n" +
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Com.Continental.Kaas.Library.ICallbackInvoker, Continental.Kaas\n" +
			"";
		// Runs in the static initializer, so registration is done before any instance exists or
		// any native method is called.
		mono.android.Runtime.register ("Com.Continental.Kaas.Library.KAAS+GetVirtualKeyCallback, Continental.Kaas", KAAS_GetVirtualKeyCallback.class, __md_methods);
	}


	public KAAS_GetVirtualKeyCallback () {
		super ();
		if (getClass () == KAAS_GetVirtualKeyCallback.class)
			mono.android.TypeManager.Activate ("Com.Continental.Kaas.Library.KAAS+GetVirtualKeyCallback, Continental.Kaas", "", this, new java.lang.Object[] {  });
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
		// The list is created on first use, so an instance that never receives references
		// allocates none.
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
