/*
 * Stand-in for the Xamarin.Android runtime's registration entry point (finished in a later step).
 */
package mono.android;

public final class Runtime {

    private Runtime() {
    }

    public static void register(String managedType, Class<?> javaClass, String methods) {
    }
}
