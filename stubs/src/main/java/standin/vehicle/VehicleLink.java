/*
 * Stand-in for one Bluetooth LE link to a vehicle as RxAndroidBle exposes it (RxBleConnection):
 * the MTU exchange, the vehicle module's GATT service, and the characteristic writes and
 * notifications that carry its messages in segments of one lead byte (1 on a message's last
 * segment, 0 before) and at most MTU - 4 bytes of the message.
 */
package standin.vehicle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.polidea.rxandroidble2.ConnectionParameters;
import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleCustomOperation;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.internal.Priority;

import io.reactivex.Completable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Plays both ends of one vehicle link: writes are joined into messages for the vehicle, and notify
 * splits its replies into segments on the phone's notification streams.
 */
final class VehicleLink implements RxBleConnection {

    private static final int MAX_MTU = 247;
    private static final int ATT_HEADER = 3;

    final ObservableEmitter<RxBleConnection> emitter;
    private final Vehicle vehicle;
    private final Map<UUID, Subject<byte[]>> notifications = new ConcurrentHashMap<>();
    private final Map<UUID, ByteArrayOutputStream> received = new ConcurrentHashMap<>();
    private volatile int mtu = GATT_MTU_MINIMUM;
    volatile boolean open = true;

    VehicleLink(Vehicle vehicle, ObservableEmitter<RxBleConnection> emitter) {
        this.vehicle = vehicle;
        this.emitter = emitter;
    }

    @Override
    public Single<Integer> requestMtu(int mtu) {
        // Unlike RxAndroidBle, no MTU exchange reaches a peripheral; the value is only clamped
        // here, so 500 gives 247 and 10 gives 23.
        return Single.fromCallable(() -> this.mtu = Math.max(GATT_MTU_MINIMUM, Math.min(mtu, MAX_MTU)));
    }

    @Override
    public int getMtu() {
        return mtu;
    }

    @Override
    public Single<RxBleDeviceServices> discoverServices() {
        // The services come from the vehicle's module, not from the device, and the
        // characteristics get no descriptors.
        return Single.fromCallable(() -> {
            BluetoothGattService service = new BluetoothGattService(vehicle.module.service,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID characteristic : vehicle.module.characteristics) {
                service.addCharacteristic(new BluetoothGattCharacteristic(characteristic,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            return new RxBleDeviceServices(Collections.singletonList(service));
        });
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(UUID characteristic) {
        // Unlike RxAndroidBle, no notification descriptor is written, and the stream never errors
        // when the link closes.
        return Observable.fromCallable(() -> {
            if (!vehicle.module.characteristics.contains(characteristic)) {
                throw new IllegalArgumentException("No characteristic " + characteristic);
            }
            return (Observable<byte[]>) notifications.computeIfAbsent(characteristic,
                    uuid -> PublishSubject.<byte[]>create().toSerialized());
        }).concatWith(Observable.never());
    }

    @Override
    public Single<byte[]> writeCharacteristic(UUID characteristic, byte[] segment) {
        return Single.fromCallable(() -> {
            if (!open) {
                throw new BleDisconnectedException(vehicle.getMacAddress());
            }
            if (segment.length > mtu - ATT_HEADER || !vehicle.module.characteristics.contains(characteristic)) {
                throw new IllegalArgumentException("Bad write of " + segment.length + " bytes, MTU " + mtu);
            }
            ByteArrayOutputStream message = received.computeIfAbsent(characteristic, uuid -> new ByteArrayOutputStream());
            message.write(segment, 1, segment.length - 1);
            if (segment[0] == 1) {
                vehicle.receive(this, characteristic, message.toByteArray());
                message.reset();
            }
            return segment;
        });
    }

    /**
     * Sends a message on the characteristic, if the link is open and the phone listens.
     */
    void notify(UUID characteristic, byte[] message) {
        Subject<byte[]> subject = notifications.get(characteristic);
        int size = mtu - ATT_HEADER - 1;
        for (int offset = 0; open && subject != null; offset += size) {
            int length = Math.min(size, message.length - offset);
            byte[] segment = new byte[length + 1];
            segment[0] = (byte) (offset + length == message.length ? 1 : 0);
            System.arraycopy(message, offset, segment, 1, length);
            subject.onNext(segment);
            if (segment[0] == 1) {
                return;
            }
        }
    }

    @Override
    public Single<RxBleDeviceServices> discoverServices(long timeout, TimeUnit timeUnit) {
        // From here on, each overload throws at the call instead of returning a stream, where
        // RxAndroidBle implements them all.
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(UUID characteristic, NotificationSetupMode mode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic,
                                                            NotificationSetupMode mode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(UUID characteristic) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(BluetoothGattCharacteristic characteristic) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(UUID characteristic, NotificationSetupMode mode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(BluetoothGattCharacteristic characteristic,
                                                          NotificationSetupMode mode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Single<BluetoothGattCharacteristic> getCharacteristic(UUID characteristic) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Single<byte[]> readCharacteristic(UUID characteristic) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Single<byte[]> readCharacteristic(BluetoothGattCharacteristic characteristic) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Single<byte[]> writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LongWriteOperationBuilder createNewLongWriteBuilder() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Single<byte[]> readDescriptor(UUID service, UUID characteristic, UUID descriptor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Single<byte[]> readDescriptor(BluetoothGattDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Completable writeDescriptor(UUID service, UUID characteristic, UUID descriptor, byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Completable writeDescriptor(BluetoothGattDescriptor descriptor, byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Completable requestConnectionPriority(int priority, long delay, TimeUnit timeUnit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<ConnectionParameters> observeConnectionParametersUpdates() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Single<Integer> readRssi() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Observable<T> queue(RxBleCustomOperation<T> operation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Observable<T> queue(RxBleCustomOperation<T> operation, Priority priority) {
        throw new UnsupportedOperationException();
    }
}
