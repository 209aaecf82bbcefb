package com.solraria.kaas.core.security;

/**
 * Small helpers of the security layer.
 */
public final class Utils {

    private Utils() {
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    /**
     * The low {@code length} bytes of value, most significant first.
     */
    public static byte[] intToByteArray(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--, value >>= 8) {
            bytes[i] = (byte) value;
        }
        return bytes;
    }
}
