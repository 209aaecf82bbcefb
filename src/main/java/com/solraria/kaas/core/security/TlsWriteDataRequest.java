package com.solraria.kaas.core.security;

/**
 * Bytes to send to the vehicle on the secure session's link.
 */
public final class TlsWriteDataRequest {
    private final byte[] payload;

    private TlsWriteDataRequest(byte[] payload) {
        this.payload = payload;
    }

    public static TlsWriteDataRequest build(byte[] payload) {
        return new TlsWriteDataRequest(payload);
    }

    public byte[] getPayload() {
        return payload;
    }
}
