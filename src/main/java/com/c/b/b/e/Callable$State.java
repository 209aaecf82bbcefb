package com.c.b.b.e;

/**
 * Told of each read SequenceMatcher gave up on because the stream failed.
 */
final class Callable$State {

    static void reactivex() {
    }
}
