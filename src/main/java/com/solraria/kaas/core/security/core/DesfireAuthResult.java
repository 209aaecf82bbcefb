package com.solraria.kaas.core.security.core;

/**
 * Outcome of a native Desfire authentication; the enums name their constants as
 * {@code DesfireAuthenticationState}'s enums do.
 */
public final class DesfireAuthResult {

    /** Status: 0 authenticated, 1 not authenticated. */
    public enum AuthenticationStatus {
        AUTHENTICATED, NOT_AUTHENTICATED;

        static AuthenticationStatus fromCode(int code) {
            return values()[code];
        }

        public String getName() {
            return name();
        }
    }

    /** Error: 0 none, 1 the card refused, 2 the card's answer was wrong. */
    public enum AuthenticationError {
        NONE, CARD_REFUSED, BAD_RESPONSE;

        static AuthenticationError fromCode(int code) {
            return values()[code];
        }

        public String getName() {
            return name();
        }
    }

    private final AuthenticationStatus status;
    private final AuthenticationError error;

    private DesfireAuthResult(AuthenticationStatus status, AuthenticationError error) {
        this.status = status;
        this.error = error;
    }

    static DesfireAuthResult of(AuthenticationStatus status, AuthenticationError error) {
        return new DesfireAuthResult(status, error);
    }

    public AuthenticationStatus getStatus() {
        return status;
    }

    public AuthenticationError getError() {
        return error;
    }

    @Override
    public String toString() {
        return status + " " + error;
    }
}
