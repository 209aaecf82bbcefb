package com.solraria.kaas.core.security;

/**
 * Bytes received from the vehicle on the secure session's link.
 */
public final class TlsDataContainer {
    private final byte[] payload;

    public TlsDataContainer(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
