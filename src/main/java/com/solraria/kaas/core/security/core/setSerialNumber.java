package com.solraria.kaas.core.security.core;

/**
 * Result of a secure session handshake: 0 open, -2 invalid key, -3 alert, -1 other errors.
 */
public final class setSerialNumber {
    private final int code;

    private setSerialNumber(int code) {
        this.code = code;
    }

    static setSerialNumber setEncodedCommand(int code) {
        return new setSerialNumber(code);
    }

    public boolean getEncodedCommand() {
        return code == 0;
    }

    public int getSharedDeviceId() {
        return code;
    }
}
