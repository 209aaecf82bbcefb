package com.c.b.b.d;

/**
 * Holds whether every part of an operation succeeded.
 */
public final class OperationResult {

    private final boolean succeeded;

    public OperationResult(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public final boolean isSuccessful() {
        return succeeded;
    }
}
