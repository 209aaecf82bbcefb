/*
 * Reports the outcome of a Desfire card write. State has only SUCCESSFUL, so each instance holds
 * SUCCESSFUL or null.
 */
package com.solraria.kaas.core.security;

/**
 * Outcome of a write to a Desfire card.
 */
public final class DesfireWriteDataResponse {

    public enum State { SUCCESSFUL }

    private final State state;

    private DesfireWriteDataResponse(State state) {
        this.state = state;
    }

    public static DesfireWriteDataResponse build(State state) {
        return new DesfireWriteDataResponse(state);
    }

    public State getState() {
        return state;
    }
}
