/*
 * Discovers the data items a vehicle offers, over the BLE connection for the selected virtual key.
 * After checking that a session is open, it reads the shared device's module type and hands the
 * connection to whichever of its two injected controllers has a class that fits that type. Any
 * other combination fails with IllegalArgumentException.
 */
package com.solraria.kaas.library.e;

import com.solraria.kaas.ble.KaasBleClient;
import com.solraria.kaas.ble.KaasBleConnection;
import com.solraria.kaas.core.repository.entity.ModuleType;
import com.solraria.kaas.library.exception.SessionClosedException;
import com.solraria.kaas.library.external.Item;

import io.reactivex.Single;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class VehicleDataDiscovery extends ConnectionOperation<List<Item>, Object> {

    private final com.solraria.kaas.library.c.SessionState sessionState;
    private final KaasBleClient bleClient;
    private final com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource;
    /**
     * Both are injected by name with the same declared type; only their concrete class decides
     * which module type each can serve.
     */
    private final com.solraria.kaas.library.internal.b.VehicleDataController rabbitController;
    private final com.solraria.kaas.library.internal.b.VehicleDataController mouseController;

    @Inject
    VehicleDataDiscovery(com.solraria.kaas.library.d.CallExecutor executor, com.solraria.kaas.library.KAAS$1 kaas, com.solraria.kaas.library.c.SessionState sessionState, KaasBleClient bleClient, com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource, @Named("RabbitVehicleDataController") com.solraria.kaas.library.internal.b.VehicleDataController rabbitController, @Named("MouseVehicleDataController") com.solraria.kaas.library.internal.b.VehicleDataController mouseController) {
        super(executor);
        this.sessionState = sessionState;
        this.bleClient = bleClient;
        this.virtualKeySource = virtualKeySource;
        this.rabbitController = rabbitController;
        this.mouseController = mouseController;
    }

    @Override
    public final Single<List<Item>> execute(Object params) {
        //verify session is open
        if (!sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            // KAAS#openSession is not called
            return Single.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first"));
        } else {
            // The controllers are tried in this order and the first match wins. A RABBIT device
            // needs a controller of type VehicleDataSynthesizer, and a MOUSE device needs one of type
            // MouseVehicleDataController.
            final List<com.solraria.kaas.library.internal.b.VehicleDataController> list = Arrays.asList(rabbitController, mouseController);
            // The session check above runs when asSingle is called, while the key lookup and
            // everything below run on subscription.
            return virtualKeySource.selectedVirtualKey().flatMap(dto -> {
                String bluetoothName = dto.getBluetoothName();
                // The connection is fetched for every key, before the loop checks which controller
                // fits its module type.
                KaasBleConnection kaasBleConnection = bleClient.getKaasDevice(bluetoothName).getKaasBleConnection();
                // pick the controller that matches the module type of the shared device
                for (com.solraria.kaas.library.internal.b.VehicleDataController controller : list) {
                    if (controller instanceof com.solraria.kaas.library.internal.b.VehicleDataSynthesizer && dto.getSharedDeviceModuleType() == ModuleType.RABBIT) {
                        return controller.discoverVehicleData(kaasBleConnection);
                    } else if (controller instanceof com.solraria.kaas.library.internal.b.MouseVehicleDataController && dto.getSharedDeviceModuleType() == ModuleType.MOUSE) {
                        return controller.discoverVehicleData(kaasBleConnection);
                    }
                }
                // Returned inside the Single, so it reaches the caller through the base class's
                // error logging rather than being thrown.
                return Single.error(new IllegalArgumentException("Implementation not available"));
            });
        }
    }

    @Override
    protected final String tag() {
        // Used by the base class as the log tag for this operation.
        return "DiscoverVehicleData";
    }
}
