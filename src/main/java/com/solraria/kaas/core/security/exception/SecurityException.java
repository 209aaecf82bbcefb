/*
 * Unchecked base for the security layer's failures, so methods can throw it undeclared; each
 * constructor passes its arguments to RuntimeException.
 */
package com.solraria.kaas.core.security.exception;

/**
 * A failure of the security layer.
 */
public class SecurityException extends RuntimeException {

    public SecurityException(String message) {
        super(message);
    }

    public SecurityException(Throwable cause) {
        super(cause);
    }

    public SecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
