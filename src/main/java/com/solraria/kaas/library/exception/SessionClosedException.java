/*
 * Unchecked message-only error that RevokeVirtualKey emits while the session-open flag is unset.
 */
package com.solraria.kaas.library.exception;

public class SessionClosedException extends RuntimeException {

    public SessionClosedException(String message) {
        super(message);
    }
}
