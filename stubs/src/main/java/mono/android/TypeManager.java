/*
 * Stand-in for the Xamarin.Android runtime's type manager: records which managed type a Java peer
 * instance stands for.
 */
package mono.android;

import standin.xamarin.ManagedRuntime;

public final class TypeManager {

    private TypeManager() {
    }

    public static void Activate(String typeName, String signature, Object instance, Object[] parameters) {
        ManagedRuntime.activate(instance, typeName);
    }
}
