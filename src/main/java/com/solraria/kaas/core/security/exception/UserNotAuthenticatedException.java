package com.solraria.kaas.core.security.exception;

/**
 * A vault key needs the user to unlock the phone first.
 */
public class UserNotAuthenticatedException extends SecurityException {

    public UserNotAuthenticatedException(String message, Throwable cause) {
        super(message, cause);
    }
}
