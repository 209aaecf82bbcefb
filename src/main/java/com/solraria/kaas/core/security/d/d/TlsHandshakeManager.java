package com.solraria.kaas.core.security.d.d;

import com.solraria.kaas.core.security.CipheredDataContainer;
import com.solraria.kaas.core.security.b.getEncodedCommand;
import com.solraria.kaas.core.security.core.getId;
import com.solraria.kaas.core.security.core.setId;
import com.solraria.kaas.core.security.core.setSerialNumber;
import timber.log.Timber;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Runs a TLS handshake with a timeout and retries, and relays data and state changes between
 * tlsCore and the caller's transport.
 */
public final class TlsHandshakeManager implements getSharedDeviceId {
    /* Handshake timeout properties */
    private int handshakeTimeout = 5;
    private TimeUnit handshakeTimeoutUnit = TimeUnit.SECONDS;
    /* Handshake retry properties */
    private int maxRetries = 0;
    private int retryDelay = 0;
    private TimeUnit retryDelayUnit = TimeUnit.MILLISECONDS;
    private final com.solraria.kaas.core.security.core.setSharedDeviceId tlsCore;
    private final Scheduler scheduler;
    private CompositeDisposable disposables;

    @Inject
    public TlsHandshakeManager(com.solraria.kaas.core.security.core.setSharedDeviceId tlsCore) {
        this.tlsCore = tlsCore;
        // One shared single-thread scheduler, so receive, send and state callbacks never run
        // concurrently.
        this.scheduler = Schedulers.single();
        this.disposables = new CompositeDisposable();
    }

    @Override
    public final void getSharedDeviceId(int handshakeTimeout, TimeUnit handshakeTimeoutUnit) {
        // Only the value is checked; the unit is stored as given. The new timeout applies to
        // handshakes started afterwards.
        if (handshakeTimeout <= 0) throw new IllegalArgumentException("TLS handshake timeout value invalid");
        this.handshakeTimeout = handshakeTimeout;
        this.handshakeTimeoutUnit = handshakeTimeoutUnit;
    }

    @Override
    public final void EcuCommandPrivate(int retries, int retryDelay, TimeUnit retryDelayUnit) {
        // Zero means a single attempt with no retry. retryDelay is not range-checked.
        if (retries < 0) throw new IllegalArgumentException("TLS handshake retry number invalid, min 0.");
        this.maxRetries = retries;
        this.retryDelay = retryDelay;
        this.retryDelayUnit = retryDelayUnit;
    }

    @Override
    public final Single<setSerialNumber> setSharedDeviceId(byte[] clientHello, byte[] sharedSecret, getEncodedCommand communication) {
        // Wire the transport before starting, so data the core emits during the handshake is
        // already forwarded; this also replaces any earlier wiring.
        observeCommand(communication);
        // This is the same call setEncodedCommand uses to close the session. Its value is ignored,
        // and the handshake starts only after it succeeds. retryWhen resubscribes this whole
        // chain, so each retry repeats both steps under a fresh timeout.
        return tlsCore.getSerialNumber()
                .flatMap(closed -> tlsCore.EcuCommandPrivate(clientHello, sharedSecret))
                .timeout(handshakeTimeout, handshakeTimeoutUnit)
                .map(result -> {
                    // An unsuccessful result is thrown so that retryWhen counts it as a failed
                    // attempt.
                    if (result.getEncodedCommand()) return result;
                    else throw new TlsHandshakeException(result);
                })
                .retryWhen(new TlsRetryFunction(this, maxRetries, retryDelay, retryDelayUnit))
                .onErrorResumeNext(throwable -> {
                    // Once retries are used up, an unsuccessful result reaches the caller as a
                    // value, not an error. Timeouts and other errors still propagate.
                    if (throwable instanceof TlsHandshakeException) {
                        return Single.just(((TlsHandshakeException) throwable).result);
                    } else return Single.error(throwable);
                });
    }

    @Override
    public final void EcuCommandPrivate(getEncodedCommand communication) {
        observeCommand(communication);
    }

    @Override
    public final void setEncodedCommand() {
        tlsCore.getSerialNumber()
                .subscribe(
                        closed -> Timber.i("TLS session closed"),
                        throwable -> Timber.e(throwable, "TLS session cannot be closed!"));
        // clear disposes the relay subscriptions but leaves the container reusable, and does not
        // wait for the close result.
        disposables.clear();
    }

    @Override
    public final Single<getId> EcuCommandPrivate(byte[] encryptedData) {
        return tlsCore.getSharedDeviceId(encryptedData);
    }

    @Override
    public final Flowable<byte[]> getEncodedCommand() {
        return tlsCore.setEncodedCommand();
    }

    @Override
    public final Single<setId> setSharedDeviceId() {
        return tlsCore.setSharedDeviceId();
    }

    private void observeCommand(getEncodedCommand communication) {
        // Cleanup disposables from previous handshake
        disposables.clear();
        // Subscribe to incoming data stream
        Disposable receiveDisposable = communication.setSharedDeviceId()
                .subscribeOn(scheduler)
                .observeOn(scheduler)
                .map(CipheredDataContainer::getData)
                .flatMap(data -> tlsCore.EcuCommandPrivate(data).toFlowable())
                .subscribe(result -> Timber.i("TLS data received with result %s", result.toString()),
                        throwable -> Timber.e(throwable, "TLS data failed to be received!"));
        // Subscribe to outgoing data stream
        Disposable sendDisposable = tlsCore.getEncodedCommand()
                .observeOn(scheduler)
                .flatMap(ciphered -> communication.setEncodedCommand(ciphered).toFlowable())
                .subscribe(tlsWriteDataResponse -> Timber.i("TLS data sent with result %s", tlsWriteDataResponse.getState()),
                        throwable -> Timber.e(throwable, "TLS data failed to be sent!"));
        // Subscribe to TLS state change stream
        Disposable stateChangeDisposable = tlsCore.setId()
                .observeOn(scheduler)
                .subscribe(state -> Timber.d("TLS state changed to %s", state.toString()),
                        throwable -> Timber.e(throwable, "TLS state failed!"));
        // add the new disposable
        disposables.addAll(receiveDisposable, sendDisposable, stateChangeDisposable);
    }

    /**
     * Non-static, so instances need an owning manager; the no-argument form leaves result null.
     */
    final class TlsHandshakeException extends RuntimeException {
        setSerialNumber result;

        public TlsHandshakeException() {

        }

        public TlsHandshakeException(setSerialNumber result) {
            this.result = result;
        }
    }
}
