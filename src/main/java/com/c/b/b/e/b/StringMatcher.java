package com.c.b.b.e.b;

public final class StringMatcher {
    private static int sequence = 1;
    private static int state;

    private static native int c(String str, String[] strArr);

    // The sequence/state updates are opaque counters: sequence only ever moves by even
    // steps from an odd start, so the null call below is never reached.
    public static int containsAny(String text, String[] candidates) {
        state = (sequence + 121) % 128;
        // Returns 1 on the first candidate found in text, else 0. An empty array gives 0, and an
        // empty candidate string matches any text.
        int length = candidates.length;
        state = (sequence + 113) % 128;
        for (int i = 0; i < length; i++) {
            sequence = (state + 27) % 128;
            if (text.contains(candidates[i])) {
                state = (sequence + 13) % 128;
                sequence = (state + 25) % 128;
                // Starting from sequence 1, a hit on the first candidate leaves 51 here, which is
                // odd.
                if (sequence % 2 == 0) {
                    ((StringMatcher) null).superHashCode();
                    throw null;
                }
                return 1;
            }
            sequence = (state + 37) % 128;
        }
        sequence = (state + 27) % 128;
        return 0;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
