package com.solraria.kaas.core.security.core;

/**
 * Whether the native core took bytes received from the vehicle.
 */
public enum getSerialNumber {
    SUCCESSFUL, REJECTED;

    static getSerialNumber getEncodedCommand(int code) {
        return code == 0 ? SUCCESSFUL : REJECTED;
    }
}
