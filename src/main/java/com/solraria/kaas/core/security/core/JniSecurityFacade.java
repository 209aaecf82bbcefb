/*
 * Turns the blocking and callback-based native core into RxJava types. One-shot native calls
 * become cold Singles, and native listener registrations become shared Flowables cached in fields.
 * Work is split onto three single-thread schedulers: general (key pair, sign, verify), TLS and
 * DESFire. Calls within one group therefore run one at a time in the order their subscriptions
 * reach the executor, while different groups can run in parallel. Each listener Flowable is built
 * on first request and reused until cancellation clears its field, after which the next request
 * builds and registers a new one.
 */
package com.solraria.kaas.core.security.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.internal.schedulers.RxThreadFactory;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;

public final class JniSecurityFacade implements NativeSecurityCore {
    /**
     * Every native call made here goes through this one core instance.
     */
    private final JniSecurityCore core = new JniSecurityCore();

    // Each group of native calls runs on its own single thread.
    private final Scheduler jniScheduler = Schedulers.from(
            Executors.newSingleThreadExecutor(new RxThreadFactory("kaas-jni"))
    );
    private final Scheduler tlsScheduler = Schedulers.from(
            Executors.newSingleThreadExecutor(new RxThreadFactory("kaas-jni-tls"))
    );
    private final Scheduler desfireScheduler = Schedulers.from(
            Executors.newSingleThreadExecutor(new RxThreadFactory("kaas-jni-desfire"))
    );

    /**
     * Each cached flow is null until first requested and again after its last subscriber cancels.
     */
    @Nullable
    private Flowable<byte[]> desfireOutgoingFlow;
    @Nullable
    private Flowable<byte[]> tlsOutgoingFlow;
    @Nullable
    private Flowable<byte[]> tlsDataReceivedFlow;
    @Nullable
    private Flowable<NativeTlsState> tlsStateFlow;
    @Nullable
    private Flowable<DesfireAuthResult> desfireStateFlow;

    @NonNull
    public Single<EccKeypair> generateKeyPair() {
        // The native call runs on subscription, on the JNI scheduler.
        return Single.fromCallable(core::generateKeyPair)
                .subscribeOn(jniScheduler);
    }

    @NonNull
    public Single<byte[]> sign(@NonNull byte[] bleDataIn, @NonNull byte[] eccKeyPublic) {
        // If the subscriber disposes while the native call runs, the result is dropped; the native
        // call itself still runs to completion.
        return Single.<byte[]>create(emitter -> {
            final byte[] response = core.sign(bleDataIn, eccKeyPublic);
            if (!emitter.isDisposed()) {
                emitter.onSuccess(response);
            }
        }).subscribeOn(jniScheduler);
    }

    @NonNull
    public Single<VerificationResult> verify(@NonNull byte[] bleDataIn, @NonNull byte[] eccKeyPublic, @NonNull byte[] salt) {
        return Single.<VerificationResult>create(emitter -> {
            // The native call returns an int code, which VerificationResult.fromCode maps to the
            // result.
            final int result = core.verify(bleDataIn, eccKeyPublic, salt);
            if (!emitter.isDisposed()) {
                emitter.onSuccess(VerificationResult.fromCode(result));
            }
        }).subscribeOn(jniScheduler);
    }

    @NonNull
    public Flowable<byte[]> tlsOutgoingData() {
        if (tlsOutgoingFlow == null) {
            // DROP discards chunks that arrive while the downstream has no outstanding request, so
            // a slow consumer loses outgoing data rather than buffering it. share lets all callers
            // use one registration. Because doOnCancel sits before share, the field is cleared
            // only when the last subscriber leaves and share cancels upstream.
            tlsOutgoingFlow = Flowable.<byte[]>create(emitter -> {
                if (!emitter.isCancelled()) {
                    // Cancellation is checked only once, before registering.
                    core.registerTlsOutput(emitter::onNext);
                }
            }, BackpressureStrategy.DROP)
                    .subscribeOn(tlsScheduler)
                    .doOnCancel(() -> tlsOutgoingFlow = null)
                    .share();
        }
        // Callers get the same shared instance until it is cleared on cancel.
        return tlsOutgoingFlow;
    }

    @NonNull
    public Flowable<byte[]> desfireOutgoingData() {
        if (desfireOutgoingFlow == null) {
            desfireOutgoingFlow = Flowable.<byte[]>create(emitter -> {
                if (!emitter.isCancelled()) {
                    core.registerDesfireOutput(emitter::onNext);
                }
            }, BackpressureStrategy.DROP)
                    .subscribeOn(desfireScheduler)
                    .doOnCancel(() -> desfireOutgoingFlow = null)
                    .share();
        }
        return desfireOutgoingFlow;
    }

    @NonNull
    public Flowable<byte[]> tlsDataReceived() {
        if (tlsDataReceivedFlow == null) {
            tlsDataReceivedFlow = Flowable.<byte[]>create(emitter -> {
                if (!emitter.isCancelled()) {
                    core.registerTlsDataReceived(emitter::onNext);
                }
            }, BackpressureStrategy.DROP).subscribeOn(tlsScheduler)
                    .doOnCancel(() -> tlsDataReceivedFlow = null)
                    .share();
        }
        return tlsDataReceivedFlow;
    }

    @NonNull
    public Single<TlsReceiveResult> tlsHandleReceived(@NonNull byte[] data) {
        return Single.<TlsReceiveResult>create(emitter -> {
            // The int the native layer returns for the received bytes is turned into a
            // TlsReceiveResult by fromCode.
            final int type = core.tlsReceived(data);
            if (!emitter.isDisposed()) {
                emitter.onSuccess(TlsReceiveResult.fromCode(type));
            }
        }).subscribeOn(tlsScheduler);
    }

    @NonNull
    public Single<DesfireReceiveResult> desfireHandleReceived(@NonNull byte[] data) {
        return Single.<DesfireReceiveResult>create(emitter -> {
            final int publicKey = core.desfireReceived(data);
            if (!emitter.isDisposed()) {
                emitter.onSuccess(DesfireReceiveResult.fromCode(publicKey));
            }
        }).subscribeOn(desfireScheduler);
    }

    @NonNull
    public Single<NativeTlsState> getTlsState() {
        // Read on subscription, in turn with the other TLS calls.
        return Single.fromCallable(core::getTlsState).subscribeOn(tlsScheduler);
    }

    @NonNull
    public Flowable<NativeTlsState> tlsStateChanged() {
        if (tlsStateFlow == null) {
            // Unlike the output flows, cancellation is checked at every state event. LATEST keeps
            // only the newest state when the consumer lags, and distinctUntilChanged turns A, A, B
            // into A, B.
            tlsStateFlow = Flowable.<NativeTlsState>create(emitter -> {
                core.registerTlsState(id -> {
                    if (!emitter.isCancelled()) {
                        emitter.onNext(id);
                    }
                });
            }, BackpressureStrategy.LATEST)
                    .distinctUntilChanged()
                    .subscribeOn(tlsScheduler)
                    .doOnCancel(() -> tlsStateFlow = null)
                    .share();
        }
        return tlsStateFlow;
    }

    @NonNull
    public Flowable<DesfireAuthResult> desfireStateChanged() {
        if (desfireStateFlow == null) {
            desfireStateFlow = Flowable.<DesfireAuthResult>create(emitter -> {
                core.registerDesfireState(command -> {
                    if (!emitter.isCancelled()) {
                        emitter.onNext(command);
                    }
                });
            }, BackpressureStrategy.LATEST)
                    .distinctUntilChanged()
                    .subscribeOn(desfireScheduler)
                    .doOnCancel(() -> desfireStateFlow = null)
                    .share();
        }
        return desfireStateFlow;
    }

    @NonNull
    public Single<HandshakeResult> startTlsHandshake(@NonNull byte[] message, @NonNull byte[] challenge) {
        return Single.<HandshakeResult>create(emitter -> {
            // The handshake answers through a callback, so onSuccess runs on whichever thread
            // invokes it. Only the first callback completes the Single; later calls have no effect
            // on it.
            core.startHandshake(message, challenge, actionCode -> {
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(HandshakeResult.fromCode(actionCode));
                }
            });
        }).subscribeOn(tlsScheduler);
    }

    @NonNull
    public Single<DesfireAuthResult> startDesfireAuthentication(@NonNull byte[] message, @NonNull byte[] cardId, @NonNull byte[] serialNumber) {
        return Single.<DesfireAuthResult>create(emitter -> {
            // The first callback value maps to the authentication status, and the second goes
            // through AuthenticationError.fromCode.
            core.startDesfireAuthentication(message, cardId, serialNumber, (code, publicKey) -> {
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(DesfireAuthResult.of(
                            DesfireAuthResult.AuthenticationStatus.fromCode(code),
                            DesfireAuthResult.AuthenticationError.fromCode(publicKey)
                    ));
                }
            });
        }).subscribeOn(desfireScheduler);
    }

    @NonNull
    public Single<TlsWriteResult> tlsWrite(@NonNull byte[] message) {
        return Single.<TlsWriteResult>create(emitter -> {
            final int type = core.tlsWrite(message);
            if (!emitter.isDisposed()) {
                emitter.onSuccess(TlsWriteResult.fromCode(type));
            }
        }).subscribeOn(tlsScheduler);
    }

    @NonNull
    public Single<Boolean> closeTlsSession() {
        return Single.<Boolean>create(emitter -> {
            // After the native close returns, the Single succeeds with true. The value carries no
            // native result, so only an exception from the call reports failure.
            core.closeTlsSession();
            if (!emitter.isDisposed()) {
                emitter.onSuccess(true);
            }
        }).subscribeOn(tlsScheduler);
    }

    @NonNull
    public Single<Boolean> endDesfireAuthentication() {
        return Single.<Boolean>create(emitter -> {
            // As with closing TLS, success is true once the native call returns, and this runs in
            // turn with the other DESFire calls.
            core.endDesfireAuthentication();
            if (!emitter.isDisposed()) {
                emitter.onSuccess(true);
            }
        }).subscribeOn(desfireScheduler);
    }
}
