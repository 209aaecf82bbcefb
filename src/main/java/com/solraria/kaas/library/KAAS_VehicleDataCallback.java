/*
 * Java peer for a callback whose work is done on the Mono side. The static block registers the two
 * native methods with the Mono runtime. onSuccess and onFailure pass their argument straight to
 * those native methods. refList keeps objects reachable from Java until monodroidClearReferences
 * runs.
 */
package com.solraria.kaas.library;

public class KAAS_VehicleDataCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.solraria.kaas.library.Callback
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onFailure:(Ljava/lang/Throwable;)V:GetOnFailure_Ljava_lang_Throwable_Handler:Com.Continental.Kaas.Library.ICallbackInvoker, Continental.Kaas\n" +
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Com.Continental.Kaas.Library.ICallbackInvoker, Continental.Kaas\n" +
			"";
		mono.android.Runtime.register ("Com.Continental.Kaas.Library.KAAS+VehicleDataCallback, Continental.Kaas", KAAS_VehicleDataCallback.class, __md_methods);
	}

	public KAAS_VehicleDataCallback ()
	{
		super ();
		// Only an instance of exactly this class triggers activation, here with an empty signature
		// and no arguments; a Java subclass skips this call.
		if (getClass () == KAAS_VehicleDataCallback.class)
			mono.android.TypeManager.Activate ("Com.Continental.Kaas.Library.KAAS+VehicleDataCallback, Continental.Kaas", "", this, new java.lang.Object[] {  });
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
		// The list is created lazily, so it exists only after the first reference is added.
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
