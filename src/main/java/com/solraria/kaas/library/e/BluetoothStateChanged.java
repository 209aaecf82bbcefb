/*
 * Turns the BLE client's stream of adapter-state changes into the library's external
 * BluetoothState values, but only while an SDK session is open. stream() checks the session flag,
 * then maps each emitted state one to one through an explicit switch. The base ConnectionOperation
 * receives the executor, and tag() supplies the class's simple name.
 */
package com.solraria.kaas.library.e;

import com.solraria.kaas.ble.KaasBleClient;
import com.solraria.kaas.library.exception.SessionClosedException;
import com.solraria.kaas.library.external.BluetoothState;

import io.reactivex.Flowable;

import javax.inject.Inject;

public class BluetoothStateChanged extends ConnectionOperation<com.solraria.kaas.library.external.BluetoothState, Object> {

    private final com.solraria.kaas.library.c.SessionState sessionState;
    private final KaasBleClient bleClient;

    @Inject
    public BluetoothStateChanged(com.solraria.kaas.library.d.CallExecutor executor,
                                 com.solraria.kaas.library.KAAS$1 kaas,
                                 com.solraria.kaas.library.c.SessionState sessionState,
                                 KaasBleClient bleClient) {
        super(executor);
        this.sessionState = sessionState;
        this.bleClient = bleClient;
    }

    @Override
    protected final Flowable<BluetoothState> stream(Object param) {
        // The flag is read when stream() is invoked, not on each subscription. With the session
        // closed, the returned Flowable fails at once with SessionClosedException and
        // observeStateChanges() is never called.
        if (!sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            return Flowable.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first"));
        }

        return bleClient.observeStateChanges()
                .map(state -> {
                    // Each BLE state maps to the external constant of the same name, e.g. READY
                    // becomes READY. Any value outside these five cases throws inside map, which
                    // ends the Flowable with that UnsupportedOperationException.
                    switch (state) {
                        case BLUETOOTH_NOT_AVAILABLE:
                            return com.solraria.kaas.library.external.BluetoothState.BLUETOOTH_NOT_AVAILABLE;
                        case LOCATION_PERMISSION_NOT_GRANTED:
                            return com.solraria.kaas.library.external.BluetoothState.LOCATION_PERMISSION_NOT_GRANTED;
                        case BLUETOOTH_NOT_ENABLED:
                            return com.solraria.kaas.library.external.BluetoothState.BLUETOOTH_NOT_ENABLED;
                        case LOCATION_SERVICES_NOT_ENABLED:
                            return com.solraria.kaas.library.external.BluetoothState.LOCATION_SERVICES_NOT_ENABLED;
                        case READY:
                            return com.solraria.kaas.library.external.BluetoothState.READY;
                        default:
                            throw new UnsupportedOperationException(String.format("State %s not handled", state));
                    }
                });
    }

    @Override
    protected final String tag() {
        return BluetoothStateChanged.class.getSimpleName();
    }
}
