/*
 * Outcomes of opening a session; isSuccessful() is true only for SUCCESSFUL.
 */
package com.solraria.kaas.library.external;

public enum OpenSessionResult {
    SUCCESSFUL,
    INVALID_SESSION_RESPONSE_TOKEN,
    UNKNOWN_ERROR;

    public boolean isSuccessful() {
        return this == SUCCESSFUL;
    }
}
