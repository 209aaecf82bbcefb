package com.solraria.kaas.core.repository.exception;

/**
 * No stored virtual key matches the one asked for.
 */
public class VirtualKeyNotFoundException extends Exception {

    public VirtualKeyNotFoundException(String message) {
        super(message);
    }
}
