/*
 * Unchecked exception that carries only a caller-supplied message, with no cause.
 */
package com.solraria.kaas.library.exception;

public class VirtualKeyException extends RuntimeException {

    public VirtualKeyException(String message) {
        super(message);
    }
}
