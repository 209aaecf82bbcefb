/*
 * Stand-in for the Xamarin.Android runtime's registration entry point (the real runtime ships with
 * the .NET host, which these machines lack). Like the real one, register reads a peer class's
 * __md_methods and binds each native it lists, here through a small JNI library, to the managed-side
 * stand-in standin.xamarin.ManagedRuntime.
 */
package mono.android;

import standin.xamarin.ManagedRuntime;

public final class Runtime {

    static {
        System.loadLibrary("monodroid-standin");
    }

    private Runtime() {
    }

    /**
     * Each line of methods reads "name:signature:connector[:managed type]".
     */
    public static void register(String managedType, Class<?> javaClass, String methods) {
        ManagedRuntime.registerType(javaClass, managedType);
        for (String line : methods.split("\n")) {
            String[] parts = line.split(":");
            if (parts.length >= 3) {
                bind(javaClass, parts[0], parts[1]);
            }
        }
    }

    private static native void bind(Class<?> javaClass, String name, String signature);
}
