/*
 * Immutable snapshot of the secure session's state together with the level and description of the
 * last alert, made through the static build factory.
 */
package com.solraria.kaas.core.security;

/**
 * State of the secure session with the vehicle, with the last alert the vehicle sent.
 */
public final class TlsState {

    public enum SessionState { CLOSED, HANDSHAKE, OPEN }

    /**
     * Level and description are independent of the session state. CLOSED with NONE and NONE reads
     * as a closed session with no alert, while CLOSED with FATAL and HANDSHAKE_FAILURE carries an
     * alert beside it.
     */
    public enum AlertLevel { NONE, WARNING, FATAL }

    public enum AlertDescription {
        NONE, CLOSE_NOTIFY, UNEXPECTED_MESSAGE, BAD_RECORD_MAC, HANDSHAKE_FAILURE, UNKNOWN
    }

    private final SessionState sessionState;
    private final AlertLevel alertLevel;
    private final AlertDescription alertDescription;

    private TlsState(SessionState sessionState, AlertLevel alertLevel, AlertDescription alertDescription) {
        this.sessionState = sessionState;
        this.alertLevel = alertLevel;
        this.alertDescription = alertDescription;
    }

    /**
     * Accepts any combination of the three values, nulls included; nothing checks them.
     */
    public static TlsState build(SessionState sessionState, AlertLevel alertLevel,
                                 AlertDescription alertDescription) {
        return new TlsState(sessionState, alertLevel, alertDescription);
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public AlertLevel getAlertLevel() {
        return alertLevel;
    }

    public AlertDescription getAlertDescription() {
        return alertDescription;
    }
}
