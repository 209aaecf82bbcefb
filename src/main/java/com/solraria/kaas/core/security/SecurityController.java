/*
 * Declares the security layer's operations as RxJava sources: provider setup, signing and
 * verification, a secure session over a TlsCommunication link, and Desfire card authentication
 * over a DesfireCommunication link. State changes of the session and the card authentication
 * arrive as Flowables, while one-shot actions return Singles carrying a result enum or value.
 */
package com.solraria.kaas.core.security;

import com.solraria.kaas.core.VirtualKeyPrivate;

import io.reactivex.Flowable;
import io.reactivex.Single;

/**
 * The SDK's security layer: device keys kept in the vault, signatures, the secure session with the
 * vehicle and the Desfire card authentication.
 */
public interface SecurityController {

    enum InitResult {
        SUCCESSFUL, ERROR_NOT_HARDWARE_BACKED;

        /**
         * Only SUCCESSFUL counts as success; ERROR_NOT_HARDWARE_BACKED returns false.
         */
        public boolean isSuccessful() {
            return this == SUCCESSFUL;
        }
    }

    enum OperationResult { SUCCESSFUL, ERROR_UNKNOWN, TLS_SESSION_CLOSED }

    enum SessionResult { SUCCESSFUL, INVALID_KEY, TLS_ALERT, ERROR_UNKNOWN }

    Single<InitResult> initProvider(boolean isVaultV2Enabled);

    Single<byte[]> signData(boolean isDigestAvailable, byte[] data);

    Single<Boolean> verifyData(byte[] publicKey, byte[] data, byte[] signature);

    Flowable<TlsState> tlsStateChanged();

    Flowable<DesfireAuthenticationState> desfireAuthenticationStateChanged();

    Single<TlsState> getTlsState();

    /**
     * The outcome comes back as an OperationResult value, so callers compare it against
     * TLS_SESSION_CLOSED and ERROR_UNKNOWN.
     */
    Single<OperationResult> tlsWriteData(byte[] data);

    Flowable<UnencryptedData> tlsDataReceived();

    Flowable<UnencryptedData> desfireDataReceived(VirtualKeyPrivate virtualKey);

    void reset();

    /**
     * The result is SUCCESSFUL or one of three failure kinds, so callers branch on the value
     * returned.
     */
    Single<SessionResult> openSession(TlsCommunication tlsCommunication, VirtualKeyPrivate virtualKey,
                                      boolean isControlUnit);

    void updateTlsCommunication(TlsCommunication tlsCommunication, VirtualKeyPrivate virtualKey);

    Single<DesfireAuthenticationState> startDesfireAuthentication(DesfireCommunication desfireCommunication,
                                                                  VirtualKeyPrivate virtualKey,
                                                                  byte[] diversificationKey);

    /**
     * Test hook that takes a delay in seconds.
     */
    void setKeyStoreDurationDelayForTest(int delayInSeconds);

    void resetDesfireAuthentication();

    void closeSession();

    Single<String> getPublicKey(boolean isCurveSupported);

    Single<com.solraria.kaas.core.security.d.b.Vault.VaultState> checkVaultState();
}
