package com.solraria.kaas.core.repository.exception;

/**
 * The backend refused the session's credentials (HTTP 401).
 */
public class ApiUnauthorizedException extends ApiException {

    public ApiUnauthorizedException(String message) {
        super(message);
    }
}
