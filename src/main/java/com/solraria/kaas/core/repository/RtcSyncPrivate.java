package com.solraria.kaas.core.repository;

/**
 * The backend's RTC sync message for a vehicle, as the vehicle takes it.
 */
public final class RtcSyncPrivate {

    private final String message;

    public RtcSyncPrivate(String message) {
        this.message = message;
    }

    /** The message as the backend sent it, Base64. */
    public String getMessage() {
        return message;
    }
}
