/*
 * Unchecked exception that carries only a caller-supplied message, with no cause.
 */
package com.solraria.kaas.library.exception;

public class NoSelectedVirtualKeyException extends RuntimeException {

    public NoSelectedVirtualKeyException(String message) {
        super(message);
    }
}
