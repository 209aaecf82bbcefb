package com.solraria.kaas.core.security.core;

/**
 * Result of a signature verification: 0 valid, -1 the signature does not match, -2 bad key or
 * signature encoding.
 */
public final class getSharedDeviceId {
    private final int code;

    private getSharedDeviceId(int code) {
        this.code = code;
    }

    static getSharedDeviceId setEncodedCommand(int code) {
        return new getSharedDeviceId(code);
    }

    public int getSharedDeviceId() {
        return code;
    }
}
