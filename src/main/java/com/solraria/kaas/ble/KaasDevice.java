package com.solraria.kaas.ble;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.polidea.rxandroidble2.RxBleDevice;
import com.solraria.kaas.ble.exception.BleAuthenticationException;
import com.solraria.kaas.ble.internal.authentication.AuthenticationController;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.functions.Action;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One KaaS device: connects, negotiates the MTU, discovers which module it is, authenticates the
 * connection and keeps it until {@link #disconnect()}, the link drops or the subscriber leaves.
 */
public final class KaasDevice {

    public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED;

        public boolean isConnected() {
            return this == CONNECTED;
        }
    }

    private final RxBleDevice rxBleDevice;
    private final Relay<ConnectionState> stateChanges = PublishRelay.<ConnectionState>create().toSerialized();
    private final Relay<Boolean> disconnects = PublishRelay.<Boolean>create().toSerialized();
    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private volatile KaasBleConnection kaasBleConnection;

    public KaasDevice(RxBleDevice rxBleDevice) {
        this.rxBleDevice = rxBleDevice;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public Flowable<ConnectionState> observeConnectionStateChanges() {
        return stateChanges.toFlowable(BackpressureStrategy.BUFFER);
    }

    /**
     * The authenticated connection, or null when not connected.
     */
    public KaasBleConnection getKaasBleConnection() {
        return kaasBleConnection;
    }

    /**
     * Emits the connection once the config's controller has authenticated it; a refused
     * authentication fails with {@link BleAuthenticationException}. The controller is revoked when
     * the connection ends.
     */
    public Flowable<KaasBleConnection> establishConnection(KaasDeviceConfig config) {
        AuthenticationController controller = config.getAuthenticationController();
        return Flowable.defer(() -> {
            // Runs once, before the subscriber hears of the end, or when it leaves.
            AtomicBoolean ended = new AtomicBoolean();
            Action end = () -> {
                if (!ended.getAndSet(true)) {
                    kaasBleConnection = null;
                    controller.revoke();
                    setConnectionState(ConnectionState.DISCONNECTED);
                }
            };
            return rxBleDevice.establishConnection(false)
                    .doOnSubscribe(disposable -> setConnectionState(ConnectionState.CONNECTING))
                    .flatMap(rxBleConnection -> rxBleConnection.requestMtu(config.getMtu())
                            .flatMap(mtu -> rxBleConnection.discoverServices()
                                    .map(services -> KaasBleConnection.create(rxBleConnection, services, mtu)))
                            .flatMapObservable(KaasBleConnection::attach))
                    .flatMapSingle(connection -> controller.authenticate(connection).map(state -> {
                        if (!state.isSuccessful()) {
                            throw new BleAuthenticationException("Authentication " + state);
                        }
                        return connection;
                    }))
                    .doOnNext(connection -> {
                        kaasBleConnection = connection;
                        setConnectionState(ConnectionState.CONNECTED);
                    })
                    // A disconnect revokes the authentication before the link's channels close.
                    .doOnDispose(end)
                    .takeUntil(disconnects)
                    .toFlowable(BackpressureStrategy.LATEST)
                    .doOnTerminate(end)
                    .doOnCancel(end);
        });
    }

    /**
     * Ends the connection in progress, if any.
     */
    public void disconnect() {
        if (connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.CONNECTED) {
            setConnectionState(ConnectionState.DISCONNECTING);
            disconnects.accept(true);
        }
    }

    private synchronized void setConnectionState(ConnectionState state) {
        if (connectionState != state) {
            connectionState = state;
            stateChanges.accept(state);
        }
    }
}
