/*
 * Immutable pair of a Desfire authentication status and error, made through the static build
 * factory.
 */
package com.solraria.kaas.core.security;

/**
 * Outcome of a Desfire card authentication.
 */
public final class DesfireAuthenticationState {

    /**
     * Status and error are set independently, so build accepts any pairing, for example
     * AUTHENTICATED with CARD_REFUSED. The constants match DesfireAuthResult's enums by name.
     */
    public enum AuthenticationStatus { AUTHENTICATED, NOT_AUTHENTICATED }

    public enum AuthenticationError { NONE, CARD_REFUSED, BAD_RESPONSE }

    private final AuthenticationStatus status;
    private final AuthenticationError error;

    private DesfireAuthenticationState(AuthenticationStatus status, AuthenticationError error) {
        this.status = status;
        this.error = error;
    }

    public static DesfireAuthenticationState build(AuthenticationStatus status, AuthenticationError error) {
        return new DesfireAuthenticationState(status, error);
    }

    public AuthenticationStatus getStatus() {
        return status;
    }

    public AuthenticationError getError() {
        return error;
    }
}
