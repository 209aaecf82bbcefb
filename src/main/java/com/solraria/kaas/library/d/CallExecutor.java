/*
 * Runs submitted tasks on a cached pool of "kaas-call" threads, which creates threads on demand
 * and reuses idle ones.
 */
package com.solraria.kaas.library.d;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The executor SDK calls run on, off the caller's thread.
 */
@Singleton
public final class CallExecutor implements Executor {

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "kaas-call");
        // Daemon threads do not keep the JVM alive when other threads finish.
        thread.setDaemon(true);
        return thread;
    });

    @Inject
    public CallExecutor() {
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
