package com.solraria.kaas.core.security.core;

import io.reactivex.Flowable;
import io.reactivex.Single;

/**
 * The native security core as the security layer uses it.
 */
public interface NativeSecurityCore {

    /** A new key pair. */
    Single<EccKeypair> generateKeyPair();

    /** Signs data with a private key. */
    Single<byte[]> sign(byte[] privateKey, byte[] data);

    /** Verifies a signature of data with a public key. */
    Single<VerificationResult> verify(byte[] publicKey, byte[] data, byte[] signature);

    /** Secure session bytes to send to the vehicle. */
    Flowable<byte[]> tlsOutgoingData();

    /** Bytes to send to the Desfire card. */
    Flowable<byte[]> desfireOutgoingData();

    /** Application data received on the secure session. */
    Flowable<byte[]> tlsDataReceived();

    /** Hands bytes received from the vehicle to the secure session. */
    Single<TlsReceiveResult> tlsHandleReceived(byte[] data);

    /** Hands bytes received from the Desfire card to the authentication. */
    Single<DesfireReceiveResult> desfireHandleReceived(byte[] data);

    Single<NativeTlsState> getTlsState();

    Flowable<NativeTlsState> tlsStateChanged();

    Flowable<DesfireAuthResult> desfireStateChanged();

    /** Runs the secure session handshake with own private key and the vehicle's public key. */
    Single<HandshakeResult> startTlsHandshake(byte[] privateKey, byte[] vehiclePublicKey);

    /** Authenticates against the Desfire card with its public key, own private key and a diversification key. */
    Single<DesfireAuthResult> startDesfireAuthentication(byte[] cardPublicKey, byte[] privateKey, byte[] diversificationKey);

    /** Sends application data on the secure session. */
    Single<TlsWriteResult> tlsWrite(byte[] data);

    /** Closes the secure session. */
    Single<Boolean> closeTlsSession();

    /** Ends the Desfire authentication. */
    Single<Boolean> endDesfireAuthentication();
}
