package com.solraria.kaas.core.security.d.b;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Two-part key material (private key, public key) and its stored form: the two parts, each
 * encrypted once stored, joined as u16 BE length of the first | first | second.
 */
public final class KeyMaterial {
    private final byte[] privateKey;
    private final byte[] publicKey;
    private final byte[] encoded;

    public KeyMaterial(byte[] privateKey, byte[] publicKey) {
        this(privateKey, publicKey, privateKey, publicKey);
    }

    /** From the stored form. */
    public KeyMaterial(byte[] encoded) {
        this.privateKey = firstPartOf(encoded);
        this.publicKey = secondPartOf(encoded);
        this.encoded = encoded;
    }

    KeyMaterial(byte[] privateKey, byte[] publicKey, byte[] storedFirst, byte[] storedSecond) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.encoded = ByteBuffer.allocate(2 + storedFirst.length + storedSecond.length)
                .putShort((short) storedFirst.length).put(storedFirst).put(storedSecond).array();
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    /** The first part of a stored form. */
    static byte[] firstPartOf(byte[] encoded) {
        return Arrays.copyOfRange(encoded, 2, 2 + firstLength(encoded));
    }

    /** The second part of a stored form. */
    static byte[] secondPartOf(byte[] encoded) {
        return Arrays.copyOfRange(encoded, 2 + firstLength(encoded), encoded.length);
    }

    private static int firstLength(byte[] encoded) {
        return ByteBuffer.wrap(encoded).getShort() & 0xffff;
    }
}
