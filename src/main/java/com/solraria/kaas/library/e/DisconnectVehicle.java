/*
 * Disconnects the vehicle of the selected virtual key and reports completion as a Single<Boolean>.
 * execute() checks the session, gets the selected key, passes it through
 * ConnectedDeviceGuard.requireConnected, and then calls disconnect() on the matching device.
 * SelectVirtualKey also uses this operation, calling execute(null), which works because the
 * parameter is never read.
 */
package com.solraria.kaas.library.e;

import com.solraria.kaas.ble.KaasBleClient;
import com.solraria.kaas.ble.KaasDevice;
import com.solraria.kaas.library.exception.SessionClosedException;

import io.reactivex.Single;

import javax.inject.Inject;

public class DisconnectVehicle extends ConnectionOperation<Boolean, Object> {

    private final com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource;
    private final com.solraria.kaas.library.c.SessionState sessionState;
    private final KaasBleClient bleClient;

    @Inject
    DisconnectVehicle(com.solraria.kaas.library.d.CallExecutor executor,
                      com.solraria.kaas.library.KAAS$1 kaas,
                      com.solraria.kaas.library.c.SessionState sessionState,
                      KaasBleClient bleClient,
                      com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource) {
        super(executor);
        this.virtualKeySource = virtualKeySource;
        this.sessionState = sessionState;
        this.bleClient = bleClient;
    }

    @Override
    public final Single<Boolean> execute(Object param) {
        if (!sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            return Single.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first"));
        }

        // An error from the key lookup or from requireConnected reaches the caller as an error,
        // and the disconnect step is skipped.
        return virtualKeySource.selectedVirtualKey()
                .flatMap(com.solraria.kaas.library.e.a.ConnectedDeviceGuard.requireConnected(bleClient))
                .flatMap(vkp -> {
                    KaasDevice kaasDevice = bleClient.getKaasDevice(vkp.getBluetoothName());
                    // Finding no device under the key's Bluetooth name is not an error: the result
                    // is still true.
                    if (kaasDevice != null) {
                        kaasDevice.disconnect();
                    }
                    return Single.just(true);
                });
    }

    @Override
    protected final String tag() {
        return DisconnectVehicle.class.getSimpleName();
    }
}
