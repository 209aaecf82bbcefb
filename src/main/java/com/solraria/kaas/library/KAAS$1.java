package com.solraria.kaas.library;

import javax.inject.Inject;

/**
 * Handed to every use case by the SDK graph; also writes integers into the byte layouts the SDK
 * signs and verifies.
 */
public final class KAAS$1 {

    @Inject
    public KAAS$1() {
    }

    /**
     * The low length bytes of value, most significant first: intToByteArray(0x01020304, 4) gives
     * {1, 2, 3, 4}, intToByteArray(7, 1) gives {7}.
     */
    public static byte[] intToByteArray(int value, int length) {
        return com.solraria.kaas.core.security.Utils.intToByteArray(value, length);
    }
}
