package com.solraria.kaas.core.repository.exception;

/**
 * The backend answered a call with an HTTP error status.
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
