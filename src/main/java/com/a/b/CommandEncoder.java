package com.a.b;

public final class CommandEncoder {

    public static int sharedDeviceId;
    public static int pendingDeviceId;

    public static final Object lock = new Object();

    // The first four slots take characters whose key bit equals targetValue; the rest fill from slot 4 on.
    public static char[] encode(long gestureId, char[] template, int targetValue) {
        int length = template.length;
        char[] encoded = new char[length];
        int count = 0;
        int index = 4;
        for (int i = 0; i < template.length; i++) {
            if ((gestureId >>> i & 1) == targetValue && count < 4 || index >= length) {
                encoded[count] = template[i];
                count++;
            } else {
                encoded[index] = template[i];
                index++;
            }
        }
        return encoded;
    }
}
