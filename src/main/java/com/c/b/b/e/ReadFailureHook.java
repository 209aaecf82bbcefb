package com.c.b.b.e;

/**
 * Told of each read SequenceMatcher gave up on because the stream failed.
 */
final class ReadFailureHook {

    static void readFailed() {
    }
}
