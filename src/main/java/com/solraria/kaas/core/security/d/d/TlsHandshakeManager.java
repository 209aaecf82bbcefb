/*
 * Runs a TLS handshake on a native security core and relays its traffic over a caller-supplied
 * channel. open() first wires three subscriptions between the channel and the core on one
 * single-thread scheduler. It then closes any current session, starts the handshake under a
 * timeout and lets TlsRetryFunction rerun failed attempts. A failed handshake comes back as a
 * HandshakeResult value, while timeouts and other errors reach the caller as errors. Timeout and
 * retry settings are read when open() builds its chain, so later setter calls affect only later
 * opens.
 */
package com.solraria.kaas.core.security.d.d;

import com.solraria.kaas.core.security.CipheredDataContainer;
import com.solraria.kaas.core.security.b.TlsChannel;
import com.solraria.kaas.core.security.core.TlsWriteResult;
import com.solraria.kaas.core.security.core.NativeTlsState;
import com.solraria.kaas.core.security.core.HandshakeResult;
import timber.log.Timber;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public final class TlsHandshakeManager implements TlsSession {
    /* Handshake timeout properties */
    private int handshakeTimeout = 5;
    /**
     * Defaults give five seconds per attempt, and the limit covers both the session close and the
     * handshake start.
     */
    private TimeUnit handshakeTimeoutUnit = TimeUnit.SECONDS;
    /* Handshake retry properties */
    private int maxRetries = 0;
    /**
     * With maxRetries at 0 the first failure is final; retryDelay is waited before every retry
     * decision, the last one included.
     */
    private int retryDelay = 0;
    private TimeUnit retryDelayUnit = TimeUnit.MILLISECONDS;
    private final com.solraria.kaas.core.security.core.NativeSecurityCore tlsCore;
    /**
     * RxJava's shared single-thread scheduler, so inbound, outbound and state callbacks run one at
     * a time.
     */
    private final Scheduler scheduler;
    /**
     * Only ever cleared, so it stays usable for the next wireChannel().
     */
    private CompositeDisposable disposables;

    @Inject
    public TlsHandshakeManager(com.solraria.kaas.core.security.core.NativeSecurityCore tlsCore) {
        this.tlsCore = tlsCore;
        this.scheduler = Schedulers.single();
        this.disposables = new CompositeDisposable();
    }

    @Override
    public final void setHandshakeTimeout(int handshakeTimeout, TimeUnit handshakeTimeoutUnit) {
        // Zero or negative values are rejected; the unit is stored as given.
        if (handshakeTimeout <= 0) throw new IllegalArgumentException("TLS handshake timeout value invalid");
        this.handshakeTimeout = handshakeTimeout;
        this.handshakeTimeoutUnit = handshakeTimeoutUnit;
    }

    @Override
    public final void setHandshakeRetries(int retries, int retryDelay, TimeUnit retryDelayUnit) {
        if (retries < 0) throw new IllegalArgumentException("TLS handshake retry number invalid, min 0.");
        this.maxRetries = retries;
        this.retryDelay = retryDelay;
        this.retryDelayUnit = retryDelayUnit;
    }

    @Override
    public final Single<HandshakeResult> open(byte[] clientHello, byte[] sharedSecret, TlsChannel communication) {
        wireChannel(communication);
        // This is the same call close uses to close the session. Its value is ignored,
        // and the handshake starts only after it succeeds. retryWhen resubscribes this whole
        // chain, so each retry repeats both steps under a fresh timeout.
        return tlsCore.closeTlsSession()
                .flatMap(closed -> tlsCore.startTlsHandshake(clientHello, sharedSecret))
                .timeout(handshakeTimeout, handshakeTimeoutUnit)
                .map(result -> {
                    // Turning an unsuccessful result into an error is what lets retryWhen see it.
                    if (result.isSuccessful()) return result;
                    else throw new TlsHandshakeException(result);
                })
                .retryWhen(new TlsRetryFunction(this, maxRetries, retryDelay, retryDelayUnit))
                .onErrorResumeNext(throwable -> {
                    // Reached only once retries run out: with maxRetries 2 and three unsuccessful
                    // results, the third result is handed back here as a normal value.
                    if (throwable instanceof TlsHandshakeException) {
                        return Single.just(((TlsHandshakeException) throwable).result);
                    } else return Single.error(throwable);
                });
    }

    @Override
    public final void updateChannel(TlsChannel communication) {
        // The old channel's subscriptions are disposed; a handshake already running keeps going.
        wireChannel(communication);
    }

    @Override
    public final void close() {
        // The outcome is only logged and the subscription is not kept.
        tlsCore.closeTlsSession()
                .subscribe(
                        closed -> Timber.i("TLS session closed"),
                        throwable -> Timber.e(throwable, "TLS session cannot be closed!"));
        disposables.clear();
    }

    @Override
    public final Single<TlsWriteResult> write(byte[] encryptedData) {
        return tlsCore.tlsWrite(encryptedData);
    }

    @Override
    public final Flowable<byte[]> dataReceived() {
        return tlsCore.tlsDataReceived();
    }

    @Override
    public final Single<NativeTlsState> getState() {
        return tlsCore.getTlsState();
    }

    /**
     * An error in any of these streams ends only that stream after logging, and it is not
     * resubscribed until the next wireChannel().
     */
    private void wireChannel(TlsChannel communication) {
        // Cleanup disposables from previous handshake
        disposables.clear();
        // Subscribe to incoming data stream
        Disposable receiveDisposable = communication.dataReceived()
                .subscribeOn(scheduler)
                .observeOn(scheduler)
                .map(CipheredDataContainer::getData)
                .flatMap(data -> tlsCore.tlsHandleReceived(data).toFlowable())
                .subscribe(result -> Timber.i("TLS data received with result %s", result.toString()),
                        throwable -> Timber.e(throwable, "TLS data failed to be received!"));
        // Subscribe to outgoing data stream
        Disposable sendDisposable = tlsCore.tlsOutgoingData()
                .observeOn(scheduler)
                .flatMap(ciphered -> communication.writeData(ciphered).toFlowable())
                .subscribe(tlsWriteDataResponse -> Timber.i("TLS data sent with result %s", tlsWriteDataResponse.getState()),
                        throwable -> Timber.e(throwable, "TLS data failed to be sent!"));
        // Subscribe to TLS state change stream
        Disposable stateChangeDisposable = tlsCore.tlsStateChanged()
                .observeOn(scheduler)
                .subscribe(state -> Timber.d("TLS state changed to %s", state.toString()),
                        throwable -> Timber.e(throwable, "TLS state failed!"));
        // add the new disposable
        disposables.addAll(receiveDisposable, sendDisposable, stateChangeDisposable);
    }

    final class TlsHandshakeException extends RuntimeException {
        HandshakeResult result;

        /**
         * Leaves result null; TlsRetryFunction emits such an instance as a plain retry signal
         * after a timeout.
         */
        public TlsHandshakeException() {

        }

        public TlsHandshakeException(HandshakeResult result) {
            this.result = result;
        }
    }
}
