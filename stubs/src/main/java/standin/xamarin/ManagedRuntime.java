/*
 * Stand-in for the managed (.NET) side of a Xamarin app: receives each call the Java peers forward
 * to their natives, with the peer, the method and the argument, prints it and keeps it for reading.
 */
package standin.xamarin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ManagedRuntime {

    /**
     * One call that reached the managed side.
     */
    public static final class Delivery {
        public final Object peer;
        public final String managedType;
        public final String method;
        public final Object argument;

        Delivery(Object peer, String managedType, String method, Object argument) {
            this.peer = peer;
            this.managedType = managedType;
            this.method = method;
            this.argument = argument;
        }

        @Override
        public String toString() {
            return managedType + "." + method + "(" + argument + ")";
        }
    }

    private static final Map<Class<?>, String> TYPES = new ConcurrentHashMap<>();
    private static final Map<Object, String> INSTANCES = new ConcurrentHashMap<>();
    private static final List<Delivery> DELIVERIES = new ArrayList<>();

    private ManagedRuntime() {
    }

    public static void registerType(Class<?> javaClass, String managedType) {
        TYPES.put(javaClass, managedType);
    }

    public static void activate(Object peer, String managedType) {
        INSTANCES.put(peer, managedType);
    }

    /**
     * Called from the JNI shim for every bound native.
     */
    static void deliver(Object peer, String method, Object argument) {
        String type = INSTANCES.getOrDefault(peer, TYPES.get(peer.getClass()));
        Delivery delivery = new Delivery(peer, type, method, argument);
        synchronized (DELIVERIES) {
            DELIVERIES.add(delivery);
            DELIVERIES.notifyAll();
        }
        System.out.println("[managed] " + delivery);
    }

    /**
     * Waits up to timeoutMillis for the count-th delivery (1-based) and returns it, or null.
     */
    public static Delivery awaitDelivery(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (DELIVERIES) {
            while (DELIVERIES.size() < count && System.currentTimeMillis() < end) {
                DELIVERIES.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return DELIVERIES.size() >= count ? DELIVERIES.get(count - 1) : null;
        }
    }
}
