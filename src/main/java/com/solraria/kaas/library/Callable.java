package com.solraria.kaas.library;

/**
 * One SDK call, run once: blocking ({@link #sync()}), with a {@link Callback} ({@link #async}) or
 * as the Rx type it wraps ({@link #reactivex()}).
 *
 * @param <T> the result
 * @param <R> the Rx type that carries it
 */
public interface Callable<T, R> {

    /**
     * Life cycle of a call.
     */
    enum State {
        PENDING,
        RUNNING,
        COMPLETED
    }

    T sync() throws Throwable;

    void async(Callback<T> callback);

    State getState();

    void cancel();

    R reactivex();

    /**
     * A call already running can't be started again.
     */
    default void checkStateNotRunning(State state) {
        if (state == State.RUNNING) {
            throw new IllegalStateException("The call is already running");
        }
    }
}
