/*
 * Gives callers signing, verification, a TLS session and DESFire authentication, and takes every
 * key from the injected KeyMaterialManager. The constructor pulls its dependencies from the
 * security graph, preloads the key store and sets the handshake timing. openSession opens the TLS
 * session and starts one subscription that forwards decrypted data to a hot processor;
 * closeSession disposes that subscription. startDesfireAuthentication shares one key retrieval
 * among overlapping calls through a replayed flow and a cached key. Both are cleared after a
 * successful authentication or once the configured duration has passed.
 */
package com.solraria.kaas.core.security.d;

import android.content.Context;
import android.util.Base64;

import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.core.security.DesfireAuthenticationState;
import com.solraria.kaas.core.security.DesfireCommunication;
import com.solraria.kaas.core.security.DesfireWriteDataRequest;
import com.solraria.kaas.core.security.DesfireWriteDataResponse;
import com.solraria.kaas.core.security.SecurityController;
import com.solraria.kaas.core.security.TlsCommunication;
import com.solraria.kaas.core.security.TlsState;
import com.solraria.kaas.core.security.UnencryptedData;
import com.solraria.kaas.core.security.Utils;
import com.solraria.kaas.core.security.core.NativeTlsState;
import timber.log.Timber;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Ecu command providerImpl
 */
public final class SecurityControllerImpl extends BaseSecurityController{

    @Inject
    KeyMaterialManager keyMaterialManager;
    @Inject
    com.solraria.kaas.core.security.d.d.TlsSession tlsSession;
    @Inject
    com.solraria.kaas.core.security.d.a.KeyMaterialStorePreloader keyStorePreloader;
    @Inject
    com.solraria.kaas.core.security.d.e.DesfireAuthenticator desfireHandler;
    @Inject
    com.solraria.kaas.core.security.core.NativeSecurityCore securityCore;
    /**
     * Key pair last emitted by keyMaterialFlow; while it is non-null, startDesfireAuthentication
     * uses it instead of retrieving a key.
     */
    private com.solraria.kaas.core.security.e.PemKeyPair cachedKeyMaterial;
    /**
     * Non-null while openSession's receive pipe is active, which stops a second forwarding
     * subscription from being made.
     */
    private Disposable tlsDataSubscription;
    /**
     * volatile because the receive error handler replaces it on the thread that reports the error,
     * while tlsDataReceived reads it from callers' threads.
     */
    private volatile PublishProcessor<UnencryptedData> tlsDataProcessor = PublishProcessor.create();
    private PublishProcessor<UnencryptedData> desfireDataProcessor = PublishProcessor.create();
    /**
     * Shared key retrieval for DESFire; when it is null, the next startDesfireAuthentication
     * builds a new one.
     */
    private Flowable<com.solraria.kaas.core.security.e.PemKeyPair> keyMaterialFlow;
    //Run keyMaterial retrieval sequentially on a single-threaded scheduler
    private Scheduler keyMaterialScheduler = Schedulers.single();
    /**
     * Stored by openSession and reused by updateTlsCommunication so that the rebuilt channel keeps
     * the same flag; it stays true until openSession first runs.
     */
    private boolean controlUnit = true;
    /**
     * How long the DESFire key stays cached after retrieval, in keyStoreDurationUnit.
     */
    private Integer keyStoreDurationDelay = 0;
    private TimeUnit keyStoreDurationUnit = TimeUnit.SECONDS;

    public SecurityControllerImpl(Context context, int connectionTimeout, TimeUnit timeUnit,
                             int sessionRetryCount, int sessionRetryInterval, TimeUnit sessionRetryUnit,
                             int keyStoreDurationDelay, TimeUnit keyStoreDurationUnit) {
        // Injection has to come first, because the calls below use injected fields that are null
        // until it runs.
        com.solraria.kaas.core.security.e.c.SecurityGraph.getGraph()
                .inject(this);

        keyStorePreloader.preload();
        tlsSession.setHandshakeTimeout(connectionTimeout, timeUnit);
        tlsSession.setHandshakeRetries(sessionRetryCount, sessionRetryInterval, sessionRetryUnit);
        this.keyStoreDurationDelay = keyStoreDurationDelay;
        this.keyStoreDurationUnit = keyStoreDurationUnit;
    }

    @Override
    public Single<InitResult> initProvider(boolean isVaultV2Enabled) {
        // The vault flag only reaches initVault; the key request always passes false, whatever the
        // flag or initVault's result.
        return keyMaterialManager.initVault(isVaultV2Enabled)
                .flatMap(isCurveSupported -> keyMaterialManager.getKeyMaterial(false)
                )
                .map(vaultData -> {
                    // A key pair becomes SUCCESSFUL; an error from either step passes through as
                    // an error rather than a result code.
                    return (vaultData != null) ? InitResult.SUCCESSFUL : InitResult.ERROR_NOT_HARDWARE_BACKED;
                });

    }

    @Override
    public Single<byte[]> signData(boolean isDigestAvailable, byte[] data) {
        // isDigestAvailable true requests getKeyMaterial(false), and false requests
        // getKeyMaterial(true); only the private key goes on to sign.
        return Single.just(isDigestAvailable)
                .flatMap(sendHashedData -> keyMaterialManager.getKeyMaterial(!sendHashedData))
                .map(com.solraria.kaas.core.security.e.PemKeyPair::getPrivateKey)
                .flatMap(tbsData -> securityCore.sign(tbsData, data));
    }

    @Override
    public Single<Boolean> verifyData(byte[] publicKey, byte[] data, byte[] signature) {
        return securityCore
                .verify(publicKey, data, signature)
                .map(result -> {
                    // Only code 0 counts as a valid signature; -1, -2 and every other code all
                    // give false.
                    switch (result.getCode()) {
                        case 0:
                            return true;
                        case -1:
                        case -2:
                            return false;
                    }
                    return false;
                });
    }

    @Override
    public Flowable<TlsState> tlsStateChanged() {
        // Each native enum is converted by name with valueOf, so a name with no matching constant
        // ends the stream with IllegalArgumentException.
        return securityCore.tlsStateChanged()
                .map(TlsStateChange -> TlsState.build(
                        TlsState.SessionState.valueOf(
                                TlsStateChange.getState().getName()),
                        TlsState.AlertLevel.valueOf(
                                TlsStateChange.getLevel().getName()),
                        TlsState.AlertDescription.valueOf(
                                TlsStateChange.getDescription().getName()))
                );
    }

    @Override
    public Flowable<DesfireAuthenticationState> desfireAuthenticationStateChanged() {
        // Status and error use the same by-name conversion as tlsStateChanged, with the same
        // failure when a name does not match.
        return securityCore.desfireStateChanged()
                .map(DesfireAuthStateChange ->
                        DesfireAuthenticationState.build(
                                DesfireAuthenticationState.AuthenticationStatus
                                        .valueOf(DesfireAuthStateChange.getStatus()
                                        .getName()),
                                DesfireAuthenticationState.AuthenticationError
                                        .valueOf(DesfireAuthStateChange
                                                .getError().getName())
                        )
                );
    }

    @Override
    public Single<TlsState> getTlsState() {
        return securityCore.getTlsState()
                .map(tlsState -> TlsState.build(
                        TlsState.SessionState.valueOf(
                                tlsState.getState().getName()),
                        TlsState.AlertLevel.valueOf(
                                tlsState.getLevel().getName()),
                        TlsState.AlertDescription.valueOf(
                                tlsState.getDescription().getName())));
    }

    @Override
    public Single<OperationResult> tlsWriteData(byte[] data) {
        return tlsSession.getState()
                .flatMap(sessionState -> {
                    // Writes only while the session reports OPEN; any other state returns
                    // TLS_SESSION_CLOSED without calling write.
                    if (sessionState.getState() == NativeTlsState.SessionState.OPEN) {
                        return tlsSession.write(data).map(result -> {
                            if (result.isSuccessful()) {
                                return OperationResult.SUCCESSFUL;
                            } else {
                                return OperationResult.ERROR_UNKNOWN;
                            }
                        });
                    } else {
                        return Single.just(OperationResult.TLS_SESSION_CLOSED);
                    }
                });
    }

    @Override
    public Flowable<UnencryptedData> tlsDataReceived() {
        // Hot processor: subscribers only see data that arrives after they subscribe. An error
        // from openSession's receive pipe ends them, and the processor is then replaced.
        return tlsDataProcessor;
    }

    @Override
    public Flowable<UnencryptedData> desfireDataReceived(VirtualKeyPrivate virtualKey) {
        return desfireDataProcessor;
    }

    @Override
    public void reset() {
        // Clears only the stored key material; the TLS session, the DESFire key cache and the
        // shared flow are left as they are.
        keyMaterialManager.reset();
    }

    @Override
    public Single<SessionResult> openSession(TlsCommunication tlsCommunication,
                                                       VirtualKeyPrivate virtualKey,
                                                       boolean isControlUnit) {
        this.controlUnit = isControlUnit;
        // The Base64 shared device public key is decoded once, before retrieval; when the key has
        // none, null is passed to tlsSession.open.
        byte[] counterfeitPubKey =
                (virtualKey.getSharedDevicePublicKey() != null)
                        ? android.util.Base64.decode(virtualKey.getSharedDevicePublicKey(), android.util.Base64.DEFAULT)
                : null;
        // A true online flag requests getKeyMaterial(false); a null slot id falls back to 0x00 as
        // the channel's slot byte.
        return keyMaterialManager.getKeyMaterial(!virtualKey.isFlagClientDevicePublicKeyOnline())
                .flatMap(keyMaterial -> tlsSession.open(
                        keyMaterial.getPrivateKey(), counterfeitPubKey,
                        new com.solraria.kaas.core.security.b.PrefixedTlsChannel(tlsCommunication, isControlUnit,
                                Utils.isNull(virtualKey.getSlotId()) ? (byte) 0x00 : virtualKey.getSlotId().byteValue())))
                .doOnSuccess(masterSecret -> {
                    // Subscribes only after a successful open, and only while no handle is held,
                    // so reopening before closeSession does not forward the same data twice.
                    if (masterSecret.isSuccessful() && tlsDataSubscription == null) {
                        tlsDataSubscription = tlsSession.dataReceived()
                            .map(UnencryptedData::new)
                            .subscribe(tlsDataProcessor::onNext, error -> {
                                // The error ends the current subscribers; later ones get a new
                                // processor.
                                tlsDataProcessor.onError(error);
                                tlsDataProcessor = PublishProcessor.create();
                            });
                    }
                })
                .map(masterSecret -> {
                    // Codes -2, -3 and 0 map to named results; any other code, such as -1, becomes
                    // ERROR_UNKNOWN.
                    switch (masterSecret.getCode()) {
                        case -2: return SessionResult.INVALID_KEY;
                        case -3: return SessionResult.TLS_ALERT;
                        case 0: return SessionResult.SUCCESSFUL;
                    }
                    return SessionResult.ERROR_UNKNOWN;
                });
    }

    @Override
    public void updateTlsCommunication(TlsCommunication tlsCommunication,
                                                       VirtualKeyPrivate virtualKey) {
        // The rebuilt channel takes the controlUnit flag from the last openSession and the slot id
        // from the given key.
        tlsSession.updateChannel(new com.solraria.kaas.core.security.b.PrefixedTlsChannel(
                tlsCommunication,
                controlUnit,
                virtualKey.getSlotId().byteValue()
        ));
    }

    @Override
    public Single<DesfireAuthenticationState> startDesfireAuthentication(DesfireCommunication desfireCommunication,
                                                                         VirtualKeyPrivate virtualKey,
                                                                         byte[] diversificationKey) {

        // The serial number is cast to int and split into 4 bytes, which form the write request;
        // their order follows Utils.intToByteArray.
        final byte[] data = Utils.intToByteArray((int) virtualKey.getSerialNumber(), 4);
        final Single<DesfireWriteDataResponse> writeFuture =
            desfireCommunication.writeData(DesfireWriteDataRequest.build(data[0], data[1], data[2], data[3]));

        // Reuse the cached keyMaterial when one is available
        if (cachedKeyMaterial != null) {
            // Reuse path: the cached key skips retrieval, and the cache and flow are cleared when
            // this authentication ends, whether it succeeds or fails.
            return Single.just(cachedKeyMaterial)
                    .flatMap(keyMaterial -> authenticateWithKeyMaterial(desfireCommunication, virtualKey, diversificationKey, writeFuture, keyMaterial)
                    .doOnTerminate(() -> {
                        cachedKeyMaterial = null;
                        keyMaterialFlow = null;
                    })
            );
        }

        // Only a call made while no flow exists builds one; later calls subscribe to the same flow
        // and receive the replayed key.
        if (keyMaterialFlow == null) {
            // Share keyMaterial retrieval through a multicast publisher
            keyMaterialFlow = Flowable.<com.solraria.kaas.core.security.e.PemKeyPair>create(emitter -> {
                keyMaterialManager
                    .getKeyMaterial(!virtualKey.isFlagClientDevicePublicKeyOnline())
                    .doOnSuccess(keyMaterial -> {
                        // Nothing is emitted if every subscriber has already cancelled.
                        if (!emitter.isCancelled()) {
                            emitter.onNext(keyMaterial);
                        }
                    })
                    .subscribe(
                            keyMaterial -> Timber.i("KeyMaterial retrieved"),
                            error -> {
                                Timber.e(error, "Error retrieving keyMaterial");
                                // tryOnError reports the error only if the flow is still live, and
                                // does nothing once every subscriber has cancelled.
                                emitter.tryOnError(error);
                            });
            }, BackpressureStrategy.LATEST).replay(1).refCount().subscribeOn(keyMaterialScheduler);

            // This expiry subscriber is the first to subscribe, so it starts the upstream
            // retrieval and keeps it alive. It caches the key, and once keyStoreDurationDelay has
            // passed it clears the cache and the flow. With a delay of 30 seconds, a key retrieved
            // at t=0 stays cached until t=30, unless a successful authentication clears it first.
            keyMaterialFlow
                .map(keyMaterial -> {
                    // Cache the keyMaterial for later usage
                    cachedKeyMaterial = keyMaterial;
                    return keyMaterial;
                })
                // Delay the removal of the keyMaterial in the publisher
                .delay(keyStoreDurationDelay, keyStoreDurationUnit)
                .doOnNext(keyMaterial -> {
                    // A newer retrieval's material and flow are left to their own timer.
                    if (cachedKeyMaterial == keyMaterial) {
                        // Clears the cache and the flow only when the cached key is still the one
                        // this timer saw.
                        cachedKeyMaterial = null;
                        keyMaterialFlow = null;
                    }
                })
                .subscribe(
                        keyMaterial -> Timber.d("keyMaterial deleted"),
                        error -> Timber.e("Error deleting keyMaterial"));
        }

            // firstOrError takes the replayed or first key and then unsubscribes, while the expiry
            // subscriber keeps the shared flow alive. Only success clears the state here. After a
            // failed authentication, the next call takes the cached-key path until the delay runs
            // out.
            return keyMaterialFlow
                // Convert keyMaterial publisher in one shot single future (unsubscribe after retrieving keyMaterial)
                .firstOrError()
                .flatMap(keyMaterial ->
                    authenticateWithKeyMaterial(desfireCommunication, virtualKey, diversificationKey, writeFuture, keyMaterial).doOnSuccess(desfireAuthenticationState -> {
                        cachedKeyMaterial =  null;
                        keyMaterialFlow = null;
                    })
                );
    }

    private Single<DesfireAuthenticationState> authenticateWithKeyMaterial(DesfireCommunication desfireCommunication, VirtualKeyPrivate virtualKey, byte diversificationKey[], Single<DesfireWriteDataResponse> writeFuture, com.solraria.kaas.core.security.e.PemKeyPair keyMaterial) {
        // Runs the serial-number write and the authentication together; the write response is
        // discarded, but an error from either one fails the result.
        return Single.zip(writeFuture,
                desfireHandler.authenticate(
                        Base64.decode(virtualKey.getSharedDevicePublicKey().getBytes(), Base64.DEFAULT),
                        keyMaterial.getPrivateKey(),
                        diversificationKey,
                        desfireCommunication),
                (resp, status) -> status
        );
    }

    @Override
    public void setKeyStoreDurationDelayForTest(int delayInSeconds) {
        // Sets the manager's retrieval delay; keyStoreDurationDelay, which
        // startDesfireAuthentication uses, stays unchanged.
        keyMaterialManager.setRetrievalDelay(delayInSeconds);
    }

    @Override
    public void resetDesfireAuthentication() {
        // Ends the handler's current authentication; the cached DESFire key and the shared flow
        // are not cleared here.
        desfireHandler.endAuthentication();
    }

    @Override
    public void closeSession() {
        // Disposing the handle and setting it to null lets the next successful openSession start a
        // fresh receive subscription.
        if (tlsDataSubscription != null) {
            tlsDataSubscription.dispose();
            tlsDataSubscription = null;
        }
        tlsSession.close();
    }

    @Override
    public Single<String> getPublicKey(boolean isCurveSupported) {
        // Returns the public key as a single Base64 line. For example, "-----BEGIN PUBLIC
        // KEY-----\nAB\nCD\n-----END PUBLIC KEY-----\n\0" first loses its header and footer,
        // leaving "AB\nCD", and then its newlines, giving "ABCD". The footer is removed only when
        // a newline and a NUL follow it.
        return keyMaterialManager.getKeyMaterial(!isCurveSupported)
                .map(com.solraria.kaas.core.security.e.PemKeyPair::getPublicKey)
                .map(publicKey -> new String(publicKey, StandardCharsets.UTF_8)
                        .replace("-----BEGIN PUBLIC KEY-----\n", "")
                        .replace("\n-----END PUBLIC KEY-----\n\0", "")
                        .replace("\n", ""));
    }

    @Override
    public Single<com.solraria.kaas.core.security.d.b.Vault.VaultState> checkVaultState() {
        return keyMaterialManager.getVaultState();
    }
}
