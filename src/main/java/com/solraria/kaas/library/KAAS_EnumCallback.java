/*
 * Java peer of a managed callback under the Mono runtime; success and failure calls are forwarded
 * to native methods that the runtime binds to managed handlers at class load.
 */
package com.solraria.kaas.library;

import mono.android.IGCUserPeer;

public class KAAS_EnumCallback implements IGCUserPeer, Callback {

	/** @hide */
	public static final String __md_methods;
	static {
		// Read by Runtime.register below; each entry is a colon-separated name, JVM descriptor and
		// handler, ending in a newline.
		__md_methods = 
			"n_onFailure:(Ljava/lang/Throwable;)V:GetOnFailure_Ljava_lang_Throwable_Handler:Com.Continental.Kaas.Library.ICallbackInvoker, Continental.Kaas\n" +
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Com.Continental.Kaas.Library.ICallbackInvoker, Continental.Kaas\n" +
			"";
		mono.android.Runtime.register ("Com.Continental.Kaas.Library.KAAS+EnumCallback, Continental.Kaas", KAAS_EnumCallback.class, __md_methods);
	}


	public KAAS_EnumCallback () {
		super ();
		// The exact-class test keeps a subclass instance from activating under this type's name.
		if (getClass () == KAAS_EnumCallback.class)
			mono.android.TypeManager.Activate ("Com.Continental.Kaas.Library.KAAS+EnumCallback, Continental.Kaas", "", this, new java.lang.Object[] {  });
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
		// Empties the list but keeps it allocated; nothing happens if no reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}
