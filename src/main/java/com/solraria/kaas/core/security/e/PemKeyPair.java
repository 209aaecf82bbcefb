package com.solraria.kaas.core.security.e;

/**
 * A key pair as the native core takes it: the private key first, then the public key, both PEM.
 */
public final class PemKeyPair {
    private final byte[] privateKey;
    private final byte[] publicKey;

    public PemKeyPair(byte[] privateKey, byte[] publicKey) {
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
