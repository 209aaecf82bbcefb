/*
 * Computes rolling 64-bit hashes of a string or a byte stream and reports which entry of a target
 * array the running hash first equals, as a one-based index, or 0 for none. hash folds the bits
 * above bit 26 back in at each step. step, shared by find and readMatch, shifts, XORs in the
 * character and masks. Every method also rewrites two private static counters modulo 128, and
 * their parity picks the branch in step.
 */
package com.c.b.b.e;

import java.io.BufferedInputStream;
import java.io.IOException;

final class SequenceMatcher {

    private static int currentStamp;
    private static int pendingStamp = 1;

    public static long hash(String text) {
        long accumulator = 0;
        int bits = currentStamp;
        int next = (bits & 83) + (bits | 83);
        pendingStamp = next % 128;
        // Both arms of the character test compare text with null, so present is just text != null,
        // and a null string hashes to 0.
        boolean present = (next % 2 != 0 ? (char) 63 : '\'') != '?' ? text != null : text != null;
        if (!present) {
            int tick = (pendingStamp ^ 33) + ((pendingStamp & 33) << 1);
            currentStamp = tick % 128;
            boolean onBeat = (tick % 2 == 0);
            int mix = (105 | pendingStamp) << 1;
            int mask = pendingStamp ^ 105;
            int duty = (mix - mask) % 128;
            currentStamp = duty;
            boolean adjust = (duty % 2 == 0);
            return 0L;
        }
        int position = 0;
        // The loop runs once per character, so an empty string leaves accumulator at 0.
        for (boolean remaining = position >= text.length(); !remaining; remaining = position >= text.length()) {
            int head = (currentStamp + 122 - 1) % 128;
            pendingStamp = head;
            int steps = head % 2;
            // Worked example for "ab": 'a' gives 97; then 97 shifted left by 5 is 3104, with no
            // bits above 26 to fold, and 3104 XOR 98 gives 3138.
            int current = text.charAt(position);
            position++;
            int rollover = (pendingStamp + 1) % 128;
            currentStamp = rollover;
            int snapshot = rollover % 2;
            // shift left by 5, fold the bits above bit 26 back in and mix in the character
            accumulator = current ^ ((accumulator << 5) ^ ((~0x7ffffffL) & accumulator) >> 27);
            int limit = pendingStamp + 46;
            currentStamp = (limit - 1) % 128;
        }
        return accumulator;
    }

    /**
     * Shifts acc left by amount and XORs in value. When combined is odd, only the bits in mask are
     * kept; combined % 128 is then odd, so after is even and the masked result is returned.
     */
    private static long step(long acc, int amount, long mask, char value) {
        int slot = currentStamp;
        int combined = (slot & 101) + (slot | 101);
        pendingStamp = combined % 128;
        long result = (acc << amount) ^ value;
        result = (combined % 2 != 0) ? result & mask : result - mask;
        int after = pendingStamp + 10 - 1;
        currentStamp = after % 128;
        if (after % 2 == 0) {
            return result;
        }
        SequenceMatcher sentinel = null;
        try {
            sentinel.hashCode();
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    public static int find(String text, int shift, long mask, long[] targets) {
        // Null text, empty text and no match all return 0.
        if (text == null) {
            int nextStamp = (currentStamp | 13) + (currentStamp & 13);
            pendingStamp = nextStamp % 128;
            int tick = nextStamp % 2;
            return 0;
        }
        int start = (currentStamp | 119) + (currentStamp & 119);
        pendingStamp = start % 128;
        long value = 0;
        // After each character the running value is compared with every target, so a match on any
        // prefix returns at once. The shortest matching prefix wins, and among equal targets the
        // lowest index wins.
        for (int idx = 0; idx < text.length(); idx++) {
            pendingStamp = (currentStamp + 92 - 1) % 128;
            char ch = text.charAt(idx);
            value = step(value, shift, mask, ch);
            int tick = pendingStamp;
            tick = (tick ^ 89) + ((tick & 89) << 1);
            currentStamp = tick % 128;
            int aligned = tick % 2;
            int iterator = 0;
            for (boolean bounds = iterator >= targets.length; !bounds; bounds = iterator >= targets.length) {
                int clock = pendingStamp;
                currentStamp = (clock + 10 - 1) % 128;
                boolean match = (value == targets[iterator]);
                if (match) {
                    // One-based, so that 0 can mean no match.
                    return iterator + 1;
                }
                iterator++;
                int span = (clock & 91) + (clock | 91);
                currentStamp = span % 128;
                int slot = span % 2;
            }
            int base = currentStamp + 73;
            pendingStamp = base % 128;
            int cycle = base % 2;
        }
        return 0;
    }

    public static int readMatch(BufferedInputStream stream, long[] targets) {
        int head = (pendingStamp ^ 69) + ((pendingStamp & 69) << 1);
        currentStamp = head % 128;
        int lead = (currentStamp ^ 109) + ((currentStamp & 109) << 1);
        pendingStamp = lead % 128;
        int tick = lead % 2;
        long value = 0;
        while (true) {
            int current;
            try {
                // Bytes are read one at a time. End of stream (-1) returns 0, and an IOException
                // calls ReadFailureHook.readFailed and also returns 0.
                current = stream.read();
            } catch (IOException e) {
                ReadFailureHook.readFailed();
                return 0;
            }
            int order = current != -1 ? 60 : 16;
            if (order != 60) {
                return 0;
            }
            int seed = (pendingStamp ^ 99) + ((pendingStamp & 99) << 1);
            currentStamp = seed % 128;
            int key = seed % 2;
            // Uses shift 5 and mask 1073741823, which is 2^30 - 1, so the masking branch keeps
            // only the low 30 bits.
            value = step(value, 5, 1073741823L, (char) current);
            int idx = 0;
            for (boolean bounds = idx >= targets.length; !bounds; bounds = idx >= targets.length) {
                int check = (value == targets[idx]) ? 0 : 1;
                if (check != 1) {
                    int stamp = currentStamp + 29;
                    pendingStamp = stamp % 128;
                    int phase = stamp % 2;
                    int settle = ((currentStamp | 99) << 1) - (currentStamp ^ 99);
                    pendingStamp = settle % 128;
                    // XOR plus the shifted AND adds idx and 1, so target 0 yields 1 and target 2
                    // yields 3, matching find's one-based result.
                    return (idx ^ 1) + ((idx & 1) << 1);
                }
                idx++;
                int slot = pendingStamp + 124 - 1;
                currentStamp = slot % 128;
                int lane = slot % 2;
            }
            int nextSlot = pendingStamp + 3;
            currentStamp = nextSlot % 128;
            int rhythm = nextSlot % 2;
        }
    }
}
