package com.solraria.kaas.core.security;

/**
 * Outcome of a write on the secure session's link.
 */
public final class TlsWriteDataResponse {

    public enum State { SUCCESSFUL }

    private final State state;

    private TlsWriteDataResponse(State state) {
        this.state = state;
    }

    public static TlsWriteDataResponse build(State state) {
        return new TlsWriteDataResponse(state);
    }

    public State getState() {
        return state;
    }
}
