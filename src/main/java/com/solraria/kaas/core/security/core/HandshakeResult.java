package com.solraria.kaas.core.security.core;

/**
 * Result of a secure session handshake: 0 open, -2 invalid key, -3 alert, -1 other errors.
 */
public final class HandshakeResult {
    private final int code;

    private HandshakeResult(int code) {
        this.code = code;
    }

    static HandshakeResult fromCode(int code) {
        return new HandshakeResult(code);
    }

    public boolean isSuccessful() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }
}
