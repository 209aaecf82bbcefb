package com.c.b.b.d;

/**
 * Holds whether every part of an operation succeeded.
 */
public final class Callable {

    private final boolean succeeded;

    public Callable(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public final boolean async() {
        return succeeded;
    }
}
