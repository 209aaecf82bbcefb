/*
 * Streams connection-state changes of the vehicle behind the currently selected virtual key,
 * converted to the external BleConnectionState enum. After the session check, the selected key's
 * Bluetooth name is used to find a device the BLE client already holds, or to scan for one first.
 * That device's state stream is prefixed with its current state, and each value is converted by
 * enum constant name.
 */
package com.solraria.kaas.library.e;

import com.solraria.kaas.ble.KaasBleClient;
import com.solraria.kaas.ble.KaasDevice;
import com.solraria.kaas.ble.internal.scan.KaasScanResult;
import com.solraria.kaas.library.exception.SessionClosedException;
import com.solraria.kaas.library.external.BleConnectionState;

import io.reactivex.Flowable;

import javax.inject.Inject;

public class ConnectionStateChanged extends ConnectionOperation<BleConnectionState, Object> {

    private final com.solraria.kaas.library.c.SessionState sessionState;
    private final com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource;
    private final KaasBleClient bleClient;

    @Inject
    public ConnectionStateChanged(com.solraria.kaas.library.d.CallExecutor executor,
                                  com.solraria.kaas.library.KAAS$1 kaas,
                                  com.solraria.kaas.library.c.SessionState sessionState,
                                  com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource,
                                  KaasBleClient bleClient) {
        super(executor);
        this.sessionState = sessionState;
        this.virtualKeySource = virtualKeySource;
        this.bleClient = bleClient;
    }

    @Override
    protected final Flowable<BleConnectionState> stream(Object param) {
        // Checked once when stream() is called; a closed session returns a Flowable that fails at
        // once with SessionClosedException.
        if (!sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            return Flowable.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first"));
        }

        // The Single holding the selected key becomes a one-item Flowable, so flatMap switches to
        // exactly one device stream per subscription.
        return virtualKeySource.selectedVirtualKey()
                .toFlowable()
                .flatMap(vkp -> {
                    KaasDevice kaasDevice = bleClient.getKaasDevice(vkp.getBluetoothName());
                    // Unknown device: scan for it first, then follow its connection state
                    if (kaasDevice == null) {
                        return bleClient.scanKaasDevice(vkp.getBluetoothName())
                                .toFlowable()
                                .map(KaasScanResult::getKaasDevice)
                                .flatMap(device -> device.observeConnectionStateChanges().startWith(device.getConnectionState()));
                    }
                    return kaasDevice.observeConnectionStateChanges().startWith(kaasDevice.getConnectionState());
                })
                .map(state -> com.solraria.kaas.library.external.BleConnectionState.valueOf(state.name()));
    }

    @Override
    protected final String tag() {
        return ConnectionStateChanged.class.getSimpleName();
    }
}
