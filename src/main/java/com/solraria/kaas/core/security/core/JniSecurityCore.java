package com.solraria.kaas.core.security.core;

/**
 * Java side of the native security core. The callbacks run on the thread of the native call that
 * produces their value.
 */
final class JniSecurityCore {

    static {
        System.loadLibrary("kaas-security");
    }

    interface OutgoingBytesCallback {
        void onBytes(byte[] data);
    }

    interface ApplicationDataCallback {
        void onBytes(byte[] data);
    }

    interface TlsStateCallback {
        void onState(NativeTlsState state);
    }

    interface HandshakeCallback {
        void onResult(int code);
    }

    interface DesfireResultCallback {
        void onResult(int status, int error);
    }

    interface DesfireStateCallback {
        void onState(com.solraria.kaas.core.security.core.DesfireAuthResult state);

        default void onState(int status, int error) {
            onState(com.solraria.kaas.core.security.core.DesfireAuthResult.of(
                    com.solraria.kaas.core.security.core.DesfireAuthResult.AuthenticationStatus.fromCode(status),
                    com.solraria.kaas.core.security.core.DesfireAuthResult.AuthenticationError.fromCode(error)));
        }
    }

    /** A new P-256 key pair. */
    native EccKeypair generateKeyPair();

    /** DER ECDSA-SHA256 signature of data. */
    native byte[] sign(byte[] privateKey, byte[] data);

    /** 0 valid, -1 no match, -2 bad key or signature encoding. */
    native int verify(byte[] publicKey, byte[] data, byte[] signature);

    /** Receives the secure session's bytes for the vehicle. */
    native void registerTlsOutput(OutgoingBytesCallback tlsOut);

    /** Receives the bytes for the Desfire card. */
    native void registerDesfireOutput(OutgoingBytesCallback desfireOut);

    /** Receives the application data opened from the secure session. */
    native void registerTlsDataReceived(ApplicationDataCallback tlsDataReceived);

    /** Bytes from the vehicle; 0 when taken. */
    native int tlsReceived(byte[] data);

    /** Bytes from the Desfire card; 0 when taken. */
    native int desfireReceived(byte[] data);

    native NativeTlsState getTlsState();

    native void registerTlsState(TlsStateCallback stateChanged);

    native void registerDesfireState(DesfireStateCallback stateChanged);

    /** Starts the handshake; the callback gets 0, -1, -2 or -3. */
    native void startHandshake(byte[] privateKey, byte[] vehiclePublicKey, HandshakeCallback done);

    /** Starts the Desfire authentication; the callback gets status and error. */
    native void startDesfireAuthentication(byte[] cardPublicKey, byte[] privateKey, byte[] diversificationKey,
                                  DesfireResultCallback done);

    /** Application data to seal for the vehicle; 0 when sent. */
    native int tlsWrite(byte[] data);

    /** Closes the secure session. */
    native void closeTlsSession();

    /** Ends the Desfire authentication. */
    native void endDesfireAuthentication();
}
