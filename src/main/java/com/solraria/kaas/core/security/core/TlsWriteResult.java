package com.solraria.kaas.core.security.core;

/**
 * Whether application data went out on the secure session.
 */
public enum TlsWriteResult {
    SUCCESSFUL, FAILED;

    static TlsWriteResult fromCode(int code) {
        return code == 0 ? SUCCESSFUL : FAILED;
    }

    public boolean isSuccessful() {
        return this == SUCCESSFUL;
    }
}
