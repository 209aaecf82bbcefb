package com.solraria.kaas.core.security;

/**
 * Application data opened from the secure session.
 */
public final class UnencryptedData {
    private final byte[] data;

    public UnencryptedData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
