package com.solraria.kaas.core.security.d.b;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Two-part key material (private key, public key) and its stored form: the two parts, each
 * encrypted once stored, joined as u16 BE length of the first | first | second.
 */
public final class setSharedDeviceId {
    private final byte[] first;
    private final byte[] second;
    private final byte[] encoded;

    public setSharedDeviceId(byte[] first, byte[] second) {
        this(first, second, first, second);
    }

    /** From the stored form. */
    public setSharedDeviceId(byte[] encoded) {
        this.first = getSharedDeviceId(encoded);
        this.second = setSharedDeviceId(encoded);
        this.encoded = encoded;
    }

    setSharedDeviceId(byte[] first, byte[] second, byte[] storedFirst, byte[] storedSecond) {
        this.first = first;
        this.second = second;
        this.encoded = ByteBuffer.allocate(2 + storedFirst.length + storedSecond.length)
                .putShort((short) storedFirst.length).put(storedFirst).put(storedSecond).array();
    }

    public byte[] setSharedDeviceId() {
        return first;
    }

    public byte[] EcuCommandPrivate() {
        return second;
    }

    public byte[] setEncodedCommand() {
        return encoded;
    }

    /** The first part of a stored form. */
    static byte[] getSharedDeviceId(byte[] encoded) {
        return Arrays.copyOfRange(encoded, 2, 2 + firstLength(encoded));
    }

    /** The second part of a stored form. */
    static byte[] setSharedDeviceId(byte[] encoded) {
        return Arrays.copyOfRange(encoded, 2 + firstLength(encoded), encoded.length);
    }

    private static int firstLength(byte[] encoded) {
        return ByteBuffer.wrap(encoded).getShort() & 0xffff;
    }
}
