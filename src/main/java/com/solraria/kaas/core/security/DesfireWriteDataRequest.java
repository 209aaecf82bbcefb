/*
 * Wraps the bytes to send to a Desfire card, built from an array or from four single bytes.
 */
package com.solraria.kaas.core.security;

/**
 * Bytes to send to a Desfire card.
 */
public final class DesfireWriteDataRequest {
    private final byte[] payload;

    private DesfireWriteDataRequest(byte[] payload) {
        this.payload = payload;
    }

    public static DesfireWriteDataRequest build(byte[] payload) {
        return new DesfireWriteDataRequest(payload);
    }

    /**
     * Four-byte form: build(b0, b1, b2, b3) gives the payload {b0, b1, b2, b3} in argument order.
     */
    public static DesfireWriteDataRequest build(byte b0, byte b1, byte b2, byte b3) {
        return new DesfireWriteDataRequest(new byte[]{b0, b1, b2, b3});
    }

    public byte[] getPayload() {
        return payload;
    }
}
