/*
 * Java peer of a generic managed callback under the Mono runtime; onFailure and onSuccess forward
 * to native methods registered when the class loads.
 */
package com.solraria.kaas.library;

import mono.android.IGCUserPeer;

public class KAAS_GenericCallback_1 implements IGCUserPeer, Callback {

	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFailure:(Ljava/lang/Throwable;)V:GetOnFailure_Ljava_lang_Throwable_Handler:Com.Continental.Kaas.Library.ICallbackInvoker, Continental.Kaas\n" +
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Com.Continental.Kaas.Library.ICallbackInvoker, Continental.Kaas\n" +
			"";
		// The backtick-1 in the registered name is the .NET marker for a generic type with one
		// type parameter; the Java side stays non-generic, so onSuccess takes Object.
		mono.android.Runtime.register ("Com.Continental.Kaas.Library.KAAS+GenericCallback`1, Continental.Kaas", KAAS_GenericCallback_1.class, __md_methods);
	}


	public KAAS_GenericCallback_1 () {
		super ();
		if (getClass () == KAAS_GenericCallback_1.class)
			mono.android.TypeManager.Activate ("Com.Continental.Kaas.Library.KAAS+GenericCallback`1, Continental.Kaas", "", this, new java.lang.Object[] {  });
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

	/**
	 * Filled lazily by monodroidAddReference; holding objects here keeps them reachable from Java
	 * until cleared.
	 */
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
