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

/**
 * Wraps JniSecurityCore in Rx types. Calls that share a scheduler run one at a time, in
 * subscription order.
 */
public final class JniSecurityFacade implements setSharedDeviceId {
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

    @Nullable
    private Flowable<byte[]> ecuMessageFlow;
    @Nullable
    private Flowable<byte[]> sharedDeviceIdFlow;
    @Nullable
    private Flowable<byte[]> encodedCommandFlow;
    @Nullable
    private Flowable<setId> idFlow;
    @Nullable
    private Flowable<setEncodedCommand> commandFlow;

    @NonNull
    public Single<EccKeypair> getSharedDeviceId() {
        // The native call runs on subscription, on the JNI scheduler.
        return Single.fromCallable(core::setEncodedCommand)
                .subscribeOn(jniScheduler);
    }

    @NonNull
    public Single<byte[]> getEncodedCommand(@NonNull byte[] bleDataIn, @NonNull byte[] eccKeyPublic) {
        // The native call always runs to completion. If the subscriber has already disposed, the
        // result is dropped.
        return Single.<byte[]>create(emitter -> {
            final byte[] response = core.getSharedDeviceId(bleDataIn, eccKeyPublic);
            if (!emitter.isDisposed()) {
                emitter.onSuccess(response);
            }
        }).subscribeOn(jniScheduler);
    }

    @NonNull
    public Single<getSharedDeviceId> getEncodedCommand(@NonNull byte[] bleDataIn, @NonNull byte[] eccKeyPublic, @NonNull byte[] salt) {
        return Single.<getSharedDeviceId>create(emitter -> {
            final int result = core.setEncodedCommand(bleDataIn, eccKeyPublic, salt);
            if (!emitter.isDisposed()) {
                emitter.onSuccess(getSharedDeviceId.setEncodedCommand(result));
            }
        }).subscribeOn(jniScheduler);
    }

    @NonNull
    public Flowable<byte[]> getEncodedCommand() {
        // The flow is created lazily and shared, so all subscribers use one native registration.
        // After the last subscriber cancels, doOnCancel clears the field and the next call builds
        // a new flow.
        if (sharedDeviceIdFlow == null) {
            sharedDeviceIdFlow = Flowable.<byte[]>create(emitter -> {
                if (!emitter.isCancelled()) {
                    // The cast selects which core.getEncodedCommand overload is called.
                    // Cancellation is checked only once, before registering.
                    core.getEncodedCommand((JniSecurityCore.getSharedDeviceId) emitter::onNext);
                }
            }, BackpressureStrategy.DROP)
                    .subscribeOn(tlsScheduler)
                    .doOnCancel(() -> sharedDeviceIdFlow = null)
                    .share();
        }
        return sharedDeviceIdFlow;
    }

    @NonNull
    public Flowable<byte[]> EcuCommandPrivate() {
        if (ecuMessageFlow == null) {
            ecuMessageFlow = Flowable.<byte[]>create(emitter -> {
                if (!emitter.isCancelled()) {
                    // Same overload name as setEncodedCommand() below, but the callback type
                    // selects a different native entry point and a different scheduler.
                    core.setSharedDeviceId((JniSecurityCore.getSharedDeviceId) emitter::onNext);
                }
            }, BackpressureStrategy.DROP)
                    .subscribeOn(desfireScheduler)
                    .doOnCancel(() -> ecuMessageFlow = null)
                    .share();
        }
        return ecuMessageFlow;
    }

    @NonNull
    public Flowable<byte[]> setEncodedCommand() {
        if (encodedCommandFlow == null) {
            encodedCommandFlow = Flowable.<byte[]>create(emitter -> {
                if (!emitter.isCancelled()) {
                    core.setSharedDeviceId((JniSecurityCore.setEncodedCommand) emitter::onNext);
                }
            }, BackpressureStrategy.DROP).subscribeOn(tlsScheduler)
                    .doOnCancel(() -> encodedCommandFlow = null)
                    .share();
        }
        return encodedCommandFlow;
    }

    @NonNull
    public Single<getSerialNumber> EcuCommandPrivate(@NonNull byte[] data) {
        return Single.<getSerialNumber>create(emitter -> {
            final int type = core.EcuCommandPrivate(data);
            if (!emitter.isDisposed()) {
                emitter.onSuccess(getSerialNumber.getEncodedCommand(type));
            }
        }).subscribeOn(tlsScheduler);
    }

    @NonNull
    public Single<getEncodedCommand> getEncodedCommand(@NonNull byte[] data) {
        return Single.<getEncodedCommand>create(emitter -> {
            final int publicKey = core.getSharedDeviceId(data);
            if (!emitter.isDisposed()) {
                emitter.onSuccess(getEncodedCommand.setEncodedCommand(publicKey));
            }
        }).subscribeOn(desfireScheduler);
    }

    @NonNull
    public Single<setId> setSharedDeviceId() {
        // Read on subscription, in turn with the other TLS calls.
        return Single.fromCallable(core::getSharedDeviceId).subscribeOn(tlsScheduler);
    }

    @NonNull
    public Flowable<setId> setId() {
        if (idFlow == null) {
            idFlow = Flowable.<setId>create(emitter -> {
                // Cancellation is checked for each value, so values that arrive after cancelling
                // are ignored.
                core.getEncodedCommand((JniSecurityCore.setSharedDeviceId) id -> {
                    if (!emitter.isCancelled()) {
                        emitter.onNext(id);
                    }
                });
            }, BackpressureStrategy.LATEST)
                    .distinctUntilChanged()
                    .subscribeOn(tlsScheduler)
                    .doOnCancel(() -> idFlow = null)
                    .share();
        }
        return idFlow;
    }

    @NonNull
    public Flowable<setEncodedCommand> getId() {
        if (commandFlow == null) {
            commandFlow = Flowable.<setEncodedCommand>create(emitter -> {
                core.getSharedDeviceId(command -> {
                    if (!emitter.isCancelled()) {
                        emitter.onNext(command);
                    }
                });
            }, BackpressureStrategy.LATEST)
                    .distinctUntilChanged()
                    .subscribeOn(desfireScheduler)
                    .doOnCancel(() -> commandFlow = null)
                    .share();
        }
        return commandFlow;
    }

    @NonNull
    public Single<setSerialNumber> EcuCommandPrivate(@NonNull byte[] message, @NonNull byte[] challenge) {
        return Single.<setSerialNumber>create(emitter -> {
            // Completes only when the native side invokes the callback. If it never does, the
            // Single never completes.
            core.getSharedDeviceId(message, challenge, actionCode -> {
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(setSerialNumber.setEncodedCommand(actionCode));
                }
            });
        }).subscribeOn(tlsScheduler);
    }

    @NonNull
    public Single<setEncodedCommand> getSharedDeviceId(@NonNull byte[] message, @NonNull byte[] cardId, @NonNull byte[] serialNumber) {
        return Single.<setEncodedCommand>create(emitter -> {
            // Both callback values are converted before the single combined result is emitted.
            core.setSharedDeviceId(message, cardId, serialNumber, (code, publicKey) -> {
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(setEncodedCommand.EcuCommandPrivate(
                            setEncodedCommand.setSharedDeviceId.setSharedDeviceId(code),
                            setEncodedCommand.EcuCommandPrivate.setEncodedCommand(publicKey)
                    ));
                }
            });
        }).subscribeOn(desfireScheduler);
    }

    @NonNull
    public Single<getId> getSharedDeviceId(@NonNull byte[] message) {
        return Single.<getId>create(emitter -> {
            final int type = core.setEncodedCommand(message);
            if (!emitter.isDisposed()) {
                emitter.onSuccess(getId.getSharedDeviceId(type));
            }
        }).subscribeOn(tlsScheduler);
    }

    @NonNull
    public Single<Boolean> getSerialNumber() {
        // Always emits true. A failure can surface only as an exception from the native call.
        return Single.<Boolean>create(emitter -> {
            core.setSharedDeviceId();
            if (!emitter.isDisposed()) {
                emitter.onSuccess(true);
            }
        }).subscribeOn(tlsScheduler);
    }

    @NonNull
    public Single<Boolean> setSerialNumber() {
        return Single.<Boolean>create(emitter -> {
            core.getEncodedCommand();
            if (!emitter.isDisposed()) {
                emitter.onSuccess(true);
            }
        }).subscribeOn(desfireScheduler);
    }
}
