package com.c.b.b.e;

/**
 * The two enums that EnumSwitchMaps maps to switch cases.
 */
final class values {

    enum async {
        Callable
    }

    enum sync {
        reactivex,
        Callable,
        getState_2
    }
}
