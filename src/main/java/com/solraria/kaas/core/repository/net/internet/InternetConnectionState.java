package com.solraria.kaas.core.repository.net.internet;

/**
 * What the last Internet connection check found.
 */
public enum InternetConnectionState {
    UNKNOWN,
    CONNECTED,
    NOT_CONNECTED
}
