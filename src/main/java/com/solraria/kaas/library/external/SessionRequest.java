package com.solraria.kaas.library.external;

/**
 * The session request token to hand to the backend, which answers with a session response token.
 */
public final class SessionRequest {

    private final String token;

    public SessionRequest(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "SessionRequest{token='" + token + "'}";
    }
}
