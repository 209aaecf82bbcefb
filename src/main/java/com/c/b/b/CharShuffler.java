package com.c.b.b;

public final class CharShuffler {

    public static int sharedState;
    public static int pendingState;

    public static final Object lock = new Object();

    // The first four slots take characters whose seed bit equals targetBit; the rest fill from slot 4 on.
    public static char[] shuffle(long seed, char[] source, int targetBit) {
        int length = source.length;
        char[] shuffled = new char[length];
        int matchedCount = 0;
        int rollingIndex = 4;
        for (int i = 0; i < source.length; i++) {
            // Java takes a long shift count mod 64, so characters past index 63 reuse seed bits
            // starting again from bit 0.
            long bit = seed >>> i;
            // Overflow past length goes to the front slots, so no slot of shuffled is left empty.
            if ((bit & 1) == targetBit && matchedCount < 4 || rollingIndex >= length) {
                shuffled[matchedCount] = source[i];
                matchedCount++;
            } else {
                shuffled[rollingIndex] = source[i];
                rollingIndex++;
            }
        }
        return shuffled;
    }
}
