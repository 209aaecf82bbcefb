package com.solraria.kaas.core.security;

/**
 * Secure session bytes as they travel, before the native core opens them.
 */
public final class CipheredDataContainer {
    private final byte[] data;

    public CipheredDataContainer(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
