package com.c.b.b.e;

/**
 * Counts the reads SequenceMatcher gave up on because the stream failed.
 */
final class Callable$State {

    private static int failedReads;

    static void reactivex() {
        failedReads++;
    }
}
