package com.solraria.kaas.core.security.d.d;

import com.solraria.kaas.core.security.b.TlsChannel;
import com.solraria.kaas.core.security.core.TlsWriteResult;
import com.solraria.kaas.core.security.core.NativeTlsState;
import com.solraria.kaas.core.security.core.HandshakeResult;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

/**
 * The secure session with the vehicle.
 */
public interface TlsSession {

    /** Handshake timeout. */
    void setHandshakeTimeout(int handshakeTimeout, TimeUnit handshakeTimeoutUnit);

    /** Handshake retries and the delay between them. */
    void setHandshakeRetries(int retries, int retryDelay, TimeUnit retryDelayUnit);

    /** Opens the session with own private key and the vehicle's public key over the channel. */
    Single<HandshakeResult> open(byte[] privateKey, byte[] vehiclePublicKey, TlsChannel communication);

    /** Moves the session to another channel. */
    void updateChannel(TlsChannel communication);

    /** Closes the session. */
    void close();

    /** Sends application data. */
    Single<TlsWriteResult> write(byte[] data);

    /** Application data received. */
    Flowable<byte[]> dataReceived();

    Single<NativeTlsState> getState();
}
