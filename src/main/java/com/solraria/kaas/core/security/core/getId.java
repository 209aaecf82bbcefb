package com.solraria.kaas.core.security.core;

/**
 * Whether application data went out on the secure session.
 */
public enum getId {
    SUCCESSFUL, FAILED;

    static getId getSharedDeviceId(int code) {
        return code == 0 ? SUCCESSFUL : FAILED;
    }

    public boolean getEncodedCommand() {
        return this == SUCCESSFUL;
    }
}
