/*
 * Holds the backend's timestamp as raw text; nothing here parses it.
 */
package com.solraria.kaas.core.repository.net.response;

/**
 * The backend's clock, ISO-8601.
 */
public final class ServerTimeJsonResponse {

    private String timestamp;

    public String getTimestamp() {
        return timestamp;
    }
}
