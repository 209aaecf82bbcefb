package com.solraria.kaas.core.security.exception;

/**
 * The vault's keys can no longer open the stored key material.
 */
public class CorruptedKeystoreException extends SecurityException {

    public CorruptedKeystoreException(String message) {
        super(message);
    }

    public CorruptedKeystoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
