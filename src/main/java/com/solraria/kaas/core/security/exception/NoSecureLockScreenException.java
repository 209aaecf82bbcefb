package com.solraria.kaas.core.security.exception;

/**
 * A vault key needs the phone's secure lock screen, and the phone has none.
 */
public class NoSecureLockScreenException extends SecurityException {

    public NoSecureLockScreenException(String message) {
        super(message);
    }
}
