/*
 * Decides for TlsHandshakeManager.open() whether a failed attempt runs again. Each error is first
 * delayed. Handshake failures and timeouts are then retried while attempts is below maxRetries,
 * and any other error ends the chain at once. open() creates a new instance per call, and the
 * counter is reset to 0 when the limit is hit.
 */
package com.solraria.kaas.core.security.d.d;

import timber.log.Timber;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.reactivestreams.Publisher;

final class TlsRetryFunction implements Function<Flowable<Throwable>, Publisher<?>> {
    /**
     * Used only to create the inner exception that signals a retry after a timeout.
     */
    private TlsHandshakeManager owner;
    private int delay;
    private TimeUnit timeUnit;
    private int maxRetries;
    private int attempts;

    TlsRetryFunction(TlsHandshakeManager owner, int maxRetries, int delay, TimeUnit timeUnit) {
        this.owner = owner;
        this.delay = delay;
        this.timeUnit = timeUnit;
        this.maxRetries = maxRetries;
        this.attempts = 0;
    }

    @Override
    public final Publisher<?> apply(Flowable<Throwable> flowable) throws Exception {
        // Emitting an item resubscribes the handshake, emitting an error ends it
        return flowable.delay(delay, timeUnit)
                .flatMap(throwable -> {
                    // Example with maxRetries 1: the first failure raises attempts to 1 and
                    // retries; the second fails this test.
                    if (attempts < maxRetries) {
                        if (throwable instanceof TlsHandshakeManager.TlsHandshakeException) {
                            Timber.d("Retry tls handshake after TlsHandshakeException (retry number = %d)", attempts);
                            attempts++;
                            // result is non-null here, since the map step called isSuccessful() on
                            // it.
                            return Flowable.just(((TlsHandshakeManager.TlsHandshakeException) throwable).result);
                        } else if (throwable instanceof TimeoutException) {
                            Timber.d("Retry tls handshake after TimeoutException (retry number = %d)", attempts);
                            attempts++;
                            return Flowable.just(owner.new TlsHandshakeException());
                        } else return Flowable.error(throwable);
                    } else {
                        Timber.e("Error during tls handshake and reach maximum retry (%d)", maxRetries, throwable);
                        attempts = 0;
                        return Flowable.error(throwable);
                    }
                });
    }
}
