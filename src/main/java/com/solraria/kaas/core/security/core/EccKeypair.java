package com.solraria.kaas.core.security.core;

/**
 * An EC P-256 key pair made by the native core, both keys as NUL-terminated PEM text.
 */
public final class EccKeypair {
    private final byte[] privateKey;
    private final byte[] publicKey;

    EccKeypair(byte[] privateKey, byte[] publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
}
