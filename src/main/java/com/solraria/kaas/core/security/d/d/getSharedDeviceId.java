package com.solraria.kaas.core.security.d.d;

import com.solraria.kaas.core.security.b.getEncodedCommand;
import com.solraria.kaas.core.security.core.getId;
import com.solraria.kaas.core.security.core.setId;
import com.solraria.kaas.core.security.core.setSerialNumber;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

/**
 * The secure session with the vehicle.
 */
public interface getSharedDeviceId {

    /** Handshake timeout. */
    void getSharedDeviceId(int handshakeTimeout, TimeUnit handshakeTimeoutUnit);

    /** Handshake retries and the delay between them. */
    void EcuCommandPrivate(int retries, int retryDelay, TimeUnit retryDelayUnit);

    /** Opens the session with own private key and the vehicle's public key over the channel. */
    Single<setSerialNumber> setSharedDeviceId(byte[] privateKey, byte[] vehiclePublicKey, getEncodedCommand communication);

    /** Moves the session to another channel. */
    void EcuCommandPrivate(getEncodedCommand communication);

    /** Closes the session. */
    void setEncodedCommand();

    /** Sends application data. */
    Single<getId> EcuCommandPrivate(byte[] data);

    /** Application data received. */
    Flowable<byte[]> getEncodedCommand();

    Single<setId> setSharedDeviceId();
}
