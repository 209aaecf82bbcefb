package com.solraria.kaas.core.security.core;

/**
 * Whether the native core took bytes received from the Desfire card.
 */
public enum DesfireReceiveResult {
    SUCCESSFUL, REJECTED;

    static DesfireReceiveResult fromCode(int code) {
        return code == 0 ? SUCCESSFUL : REJECTED;
    }
}
