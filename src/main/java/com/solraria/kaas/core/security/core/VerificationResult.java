package com.solraria.kaas.core.security.core;

/**
 * Result of a signature verification: 0 valid, -1 the signature does not match, -2 bad key or
 * signature encoding.
 */
public final class VerificationResult {
    private final int code;

    private VerificationResult(int code) {
        this.code = code;
    }

    static VerificationResult fromCode(int code) {
        return new VerificationResult(code);
    }

    public int getCode() {
        return code;
    }
}
