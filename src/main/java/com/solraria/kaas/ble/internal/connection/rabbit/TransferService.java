package com.solraria.kaas.ble.internal.connection.rabbit;

import com.solraria.kaas.ble.internal.connection.GattChannel;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Notification;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Request;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Response;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.sprot.SegProtocolError;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Requests on the device's URI resources and the resources it notifies. Messages:
 * request  = method (1 GET, 2 POST) | token | uri length | uri | payload;
 * response = 0x10 | token of the request | error code | content;
 * notification = 0x20 | resource length | resource | content.
 */
public final class TransferService {

    private static final byte GET = 1;
    private static final byte POST = 2;
    private static final byte RESPONSE = 0x10;
    private static final byte NOTIFICATION = 0x20;

    private final GattChannel channel;
    private final AtomicInteger tokens = new AtomicInteger();

    public TransferService(GattChannel channel) {
        this.channel = channel;
    }

    /**
     * The device's response, or one with error code TIMEOUT when none came within the request's
     * timeout.
     */
    public Single<Response> send(Request request) {
        return Single.defer(() -> {
            byte token = (byte) tokens.incrementAndGet();
            String resource = request.getUri().toString();
            byte[] uri = resource.getBytes(StandardCharsets.UTF_8);
            byte[] payload = request.getPayload() == null ? new byte[0] : request.getPayload();
            byte[] message = ByteBuffer.allocate(3 + uri.length + payload.length)
                    .put(request.getPayload() == null ? GET : POST).put(token).put((byte) uri.length)
                    .put(uri).put(payload).array();
            return channel.messages()
                    .filter(m -> m[0] == RESPONSE && m[1] == token)
                    .map(m -> new Response(SegProtocolError.fromCode(m[2]), Arrays.copyOfRange(m, 3, m.length), resource))
                    .mergeWith(channel.write(message).ignoreElement())
                    .firstOrError()
                    .timeout(request.getTimeoutMillis(), TimeUnit.MILLISECONDS,
                            Single.fromCallable(() -> new Response(SegProtocolError.TIMEOUT, null, resource)));
        });
    }

    /**
     * The notifications of the resources the notification's pattern matches.
     */
    public Flowable<Response> observeResource(Notification notification) {
        return channel.messages()
                .filter(m -> m[0] == NOTIFICATION)
                .map(m -> {
                    int length = m[1] & 0xff;
                    return new Response(SegProtocolError.NO_ERROR, Arrays.copyOfRange(m, 2 + length, m.length),
                            new String(m, 2, length, StandardCharsets.UTF_8));
                })
                .filter(response -> notification.matches(response.getResource()));
    }
}
