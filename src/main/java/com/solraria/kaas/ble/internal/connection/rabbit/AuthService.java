package com.solraria.kaas.ble.internal.connection.rabbit;

import com.solraria.kaas.ble.internal.connection.GattChannel;

import io.reactivex.Flowable;
import io.reactivex.Single;

/**
 * Raw messages of the secure session, both ways.
 */
public final class AuthService {

    private final GattChannel channel;

    public AuthService(GattChannel channel) {
        this.channel = channel;
    }

    /**
     * Emits the message once it is written.
     */
    public Single<byte[]> send(byte[] message) {
        return channel.write(message);
    }

    public Flowable<byte[]> receive() {
        return channel.messages();
    }
}
