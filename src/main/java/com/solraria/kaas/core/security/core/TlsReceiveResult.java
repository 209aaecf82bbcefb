package com.solraria.kaas.core.security.core;

/**
 * Whether the native core took bytes received from the vehicle.
 */
public enum TlsReceiveResult {
    SUCCESSFUL, REJECTED;

    static TlsReceiveResult fromCode(int code) {
        return code == 0 ? SUCCESSFUL : REJECTED;
    }
}
