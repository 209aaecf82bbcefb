package com.solraria.kaas.core.security;

/**
 * Bytes received from a Desfire card.
 */
public final class DesfireDataContainer {
    private final byte[] payload;

    public DesfireDataContainer(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
