package com.solraria.kaas.core.repository.exception;

/**
 * The backend could not be reached.
 */
public class NetworkConnectionException extends Exception {

    public NetworkConnectionException(Throwable cause) {
        super(cause);
    }
}
