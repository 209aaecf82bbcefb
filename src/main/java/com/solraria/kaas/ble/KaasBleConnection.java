package com.solraria.kaas.ble;

import android.bluetooth.BluetoothGattService;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.solraria.kaas.ble.internal.connection.GattChannel;
import com.solraria.kaas.ble.internal.connection.rabbit.AuthService;
import com.solraria.kaas.ble.internal.connection.rabbit.RabbitBleConnection;
import com.solraria.kaas.ble.internal.connection.rabbit.TransferService;
import com.solraria.kaas.ble.internal.connection.rcktwo.RckTwoBleConnection;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A BLE connection to a KaaS device. The module type is the GATT service the device offers:
 * RABBIT and MOUSE modules give a {@link RabbitBleConnection}, RCK_2 modules a
 * {@link RckTwoBleConnection}. Every module has the transfer and auth characteristics; RABBIT has
 * the vehicle data one too.
 */
public abstract class KaasBleConnection {

    public static final UUID RABBIT_SERVICE = UUID.fromString("0000aa01-4b61-6173-8000-000000000000");
    public static final UUID MOUSE_SERVICE = UUID.fromString("0000aa02-4b61-6173-8000-000000000000");
    public static final UUID RCK_TWO_SERVICE = UUID.fromString("0000aa03-4b61-6173-8000-000000000000");
    public static final UUID TRANSFER = UUID.fromString("0000ab01-4b61-6173-8000-000000000000");
    public static final UUID AUTH = UUID.fromString("0000ab02-4b61-6173-8000-000000000000");
    public static final UUID VEHICLE_DATA = UUID.fromString("0000ab03-4b61-6173-8000-000000000000");

    private final RxBleConnection connection;
    private final int mtu;
    // Writes of every characteristic go one at a time, each message's segments together, on one
    // thread that ends when idle.
    private final Scheduler writer = Schedulers.from(
            new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>()));
    private final List<GattChannel> channels = new ArrayList<>();
    private final TransferService transferService;
    private final AuthService authService;

    protected KaasBleConnection(RxBleConnection connection, int mtu) {
        this.connection = connection;
        this.mtu = mtu;
        transferService = new TransferService(channel(TRANSFER));
        authService = new AuthService(channel(AUTH));
    }

    static KaasBleConnection create(RxBleConnection connection, RxBleDeviceServices services, int mtu) {
        for (BluetoothGattService service : services.getBluetoothGattServices()) {
            if (service.getUuid().equals(RABBIT_SERVICE) || service.getUuid().equals(MOUSE_SERVICE)) {
                return new RabbitBleConnection(connection, service, mtu);
            }
            if (service.getUuid().equals(RCK_TWO_SERVICE)) {
                return new RckTwoBleConnection(connection, mtu);
            }
        }
        throw new IllegalStateException("The device offers no KaaS service");
    }

    public TransferService getTransferService() {
        return transferService;
    }

    public AuthService getAuthService() {
        return authService;
    }

    protected final GattChannel channel(UUID characteristic) {
        GattChannel channel = new GattChannel(connection, characteristic, mtu, writer);
        channels.add(channel);
        return channel;
    }

    /**
     * Emits this connection once every characteristic notifies, then listens until disposed.
     */
    Observable<KaasBleConnection> attach() {
        return Observable.fromIterable(channels)
                .flatMap(GattChannel::listen)
                .skip(channels.size() - 1)
                .map(channel -> this);
    }
}
