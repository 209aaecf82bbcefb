package com.solraria.kaas.core.repository.net.response;

/**
 * The RTC sync message, Base64.
 */
public final class RtcSyncJsonResponse {

    private String message;

    public String getMessage() {
        return message;
    }
}
