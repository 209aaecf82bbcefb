/*
 * Stand-in for the Xamarin.Android runtime's type manager (finished in a later step).
 */
package mono.android;

public final class TypeManager {

    private TypeManager() {
    }

    public static void Activate(String typeName, String signature, Object instance, Object[] parameters) {
    }
}
