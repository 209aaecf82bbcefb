/*
 * Stand-in for the Xamarin.Android runtime's peer interface (the real one ships with the .NET host,
 * which these machines lack).
 */
package mono.android;

public interface IGCUserPeer {

    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
