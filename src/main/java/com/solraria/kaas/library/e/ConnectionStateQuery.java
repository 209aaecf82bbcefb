/*
 * Reports whether the vehicle for the selected virtual key is currently connected over Bluetooth.
 * It fails with SessionClosedException when no session is open; otherwise it looks up the BLE
 * device by the key's Bluetooth name and reads its connection state.
 */
package com.solraria.kaas.library.e;

import com.solraria.kaas.ble.KaasBleClient;
import com.solraria.kaas.ble.KaasDevice;
import com.solraria.kaas.library.exception.SessionClosedException;

import io.reactivex.Single;

import javax.inject.Inject;

public class ConnectionStateQuery extends ConnectionOperation<Boolean, Object> {

    private final com.solraria.kaas.library.c.SessionState sessionState;
    private final com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource;
    private final KaasBleClient bleClient;

    @Inject
    public ConnectionStateQuery(com.solraria.kaas.library.d.CallExecutor executor, com.solraria.kaas.library.KAAS$1 kaas, com.solraria.kaas.library.c.SessionState sessionState, com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource, KaasBleClient bleClient) {
        super(executor);
        this.sessionState = sessionState;
        this.virtualKeySource = virtualKeySource;
        this.bleClient = bleClient;
    }

    @Override
    protected final Single<Boolean> execute(Object params) {
        // check if session is open
        if (!sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            // KAAS#openSession is not called
            return Single.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first"));
        } else {
            // The session check above runs when asSingle is called, not on subscription; here,
            // when the BLE client returns null for the key's name, the result is false rather than
            // an error.
            return virtualKeySource.selectedVirtualKey().map(presentedKey -> {
                KaasDevice kaasDevice = bleClient.getKaasDevice(presentedKey.getBluetoothName());
                if (null != kaasDevice) {
                    return kaasDevice.getConnectionState().isConnected();
                }
                return false;
            });
        }
    }

    @Override
    protected final String tag() {
        return "ConnectionState";
    }
}
