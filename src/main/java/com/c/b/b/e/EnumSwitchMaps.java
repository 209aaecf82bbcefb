/*
 * Fills both tables once, during class initialization. When a constant is missing at run time, the
 * NoSuchFieldError is caught, so that slot stays 0 and the later entries are still filled. Case
 * numbers start at 1, so 0 marks an unmapped ordinal.
 */
package com.c.b.b.e;

final class EnumSwitchMaps {

    private static int mirror = 1;

    // ordinal lookup tables for switches over the values.async and values.sync enums
    static final int[] asyncSwitchMap = new int[values.async.values().length];
    static final int[] syncSwitchMap;

    static {
        try {
            asyncSwitchMap[values.async.Callable.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        syncSwitchMap = new int[values.sync.values().length];
        try {
            syncSwitchMap[values.sync.reactivex.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            syncSwitchMap[values.sync.Callable.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        // mapped records whether getState_2 resolved. With mirror at 1, 1 plus 55 is 56, which is
        // even, so the check below is false either way.
        boolean mapped = true;
        try {
            syncSwitchMap[values.sync.getState_2.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
            mapped = false;
        }
        // never taken while mirror stays odd
        if (mapped && (mirror + 55) % 2 != 0) {
            EnumSwitchMaps sentinel = null;
            try {
                sentinel.hashCode();
                throw null;
            } catch (Throwable e) {
                throw e;
            }
        }
    }
}
