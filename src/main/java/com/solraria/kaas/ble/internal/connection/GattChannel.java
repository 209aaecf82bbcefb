package com.solraria.kaas.ble.internal.connection;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Whole messages both ways over one GATT characteristic. A message goes as segments that fit the
 * MTU, each led by one byte: {@link #LAST} on its final segment, {@link #MORE} before; segments
 * the device notifies are joined back the same way.
 */
public final class GattChannel {

    public static final byte MORE = 0;
    public static final byte LAST = 1;
    // ATT opcode and handle of a write or a notification
    private static final int ATT_HEADER = 3;

    private final RxBleConnection connection;
    private final UUID characteristic;
    private final int segmentSize;
    private final Scheduler writer;
    private final FlowableProcessor<byte[]> messages = PublishProcessor.<byte[]>create().toSerialized();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public GattChannel(RxBleConnection connection, UUID characteristic, int mtu, Scheduler writer) {
        this.connection = connection;
        this.characteristic = characteristic;
        this.segmentSize = mtu - ATT_HEADER - 1;
        this.writer = writer;
    }

    /**
     * Writes the message, segment after segment; emits it once all are written.
     */
    public Single<byte[]> write(byte[] message) {
        return Single.fromCallable(() -> {
            int offset = 0;
            do {
                int length = Math.min(segmentSize, message.length - offset);
                byte[] segment = new byte[length + 1];
                segment[0] = offset + length == message.length ? LAST : MORE;
                System.arraycopy(message, offset, segment, 1, length);
                connection.writeCharacteristic(characteristic, segment).blockingGet();
                offset += length;
            } while (offset < message.length);
            return message;
        }).subscribeOn(writer);
    }

    /**
     * The messages the device sends from now on.
     */
    public Flowable<byte[]> messages() {
        return messages;
    }

    /**
     * Emits this channel once notifications are on, then feeds {@link #messages()} until disposed;
     * {@link #messages()} then fails with a BleDisconnectedException.
     */
    public Observable<GattChannel> listen() {
        return connection.setupNotification(characteristic)
                .flatMap(notifications -> notifications.doOnNext(this::onSegment)
                        .ignoreElements()
                        .<GattChannel>toObservable()
                        .startWith(this))
                .doFinally(() -> messages.onError(new BleDisconnectedException()));
    }

    private synchronized void onSegment(byte[] segment) {
        received.write(segment, 1, segment.length - 1);
        if (segment[0] == LAST) {
            byte[] message = received.toByteArray();
            received.reset();
            messages.onNext(message);
        }
    }
}
