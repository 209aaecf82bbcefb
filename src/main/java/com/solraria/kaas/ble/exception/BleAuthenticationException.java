package com.solraria.kaas.ble.exception;

/**
 * The authentication controller of a connection did not succeed; the connection is closed.
 */
public class BleAuthenticationException extends Exception {

    public BleAuthenticationException(String message) {
        super(message);
    }
}
