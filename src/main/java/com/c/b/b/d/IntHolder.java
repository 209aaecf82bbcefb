/*
 * Wraps one int set at construction and returns it from getValue; the private static counter is
 * only read.
 */
package com.c.b.b.d;

public final class IntHolder {

    private final int value;

    private static int pendingState = 1;

    public IntHolder(int value) {
        this.value = value;
    }

    public final int getValue() {
        // With pendingState at 1, snapshot minus limit is 82, which is even, so getValue returns
        // value.
        int snapshot = pendingState + 82;
        int limit = 1;
        int result = value;
        // never taken while pendingState stays odd
        if ((snapshot - limit) % 2 != 0) {
            IntHolder sentinel = null;
            try {
                sentinel.hashCode();
                throw null;
            } catch (Throwable serialError) {
                throw serialError;
            }
        }
        return result;
    }
}
