/*
 * Reads one vehicle-data snapshot from the vehicle of the selected virtual key and returns it as a
 * SynthesisResponse. execute() gets the selected key and runs it through
 * ConnectedDeviceGuard.requireConnected. It then finds the device by the key's Bluetooth name,
 * takes its BLE connection, and hands the connection and the request to one of two injected
 * VehicleDataController instances, chosen by the key's module type. Params carries the request.
 */
package com.solraria.kaas.library.e;

import com.solraria.kaas.ble.KaasBleClient;
import com.solraria.kaas.ble.KaasBleConnection;
import com.solraria.kaas.ble.KaasDevice;
import com.solraria.kaas.core.repository.entity.ModuleType;
import com.solraria.kaas.library.exception.ble.KaaSBleException;
import com.solraria.kaas.library.external.SynthesisRequest;
import com.solraria.kaas.library.external.SynthesisResponse;

import io.reactivex.Single;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class ReadVehicleData extends ConnectionOperation<SynthesisResponse, ReadVehicleData.Params> {

    private final KaasBleClient bleClient;
    private final com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource;
    /**
     * Injected under the name "RabbitVehicleDataController". Its runtime subtype decides whether
     * it serves RABBIT keys in execute().
     */
    private final com.solraria.kaas.library.internal.b.VehicleDataController rabbitController;
    /**
     * Injected under the name "MouseVehicleDataController". It serves MOUSE keys only if it is a
     * MouseVehicleDataController instance.
     */
    private final com.solraria.kaas.library.internal.b.VehicleDataController mouseController;

    @Inject
    ReadVehicleData(com.solraria.kaas.library.d.CallExecutor executor,
                    com.solraria.kaas.library.KAAS$1 kaas,
                    KaasBleClient bleClient,
                    com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource,
                    @Named("RabbitVehicleDataController") com.solraria.kaas.library.internal.b.VehicleDataController rabbitController,
                    @Named("MouseVehicleDataController") com.solraria.kaas.library.internal.b.VehicleDataController mouseController) {
        super(executor);
        this.bleClient = bleClient;
        this.virtualKeySource = virtualKeySource;
        this.rabbitController = rabbitController;
        this.mouseController = mouseController;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final Single<SynthesisResponse> execute(Params params) {
        return virtualKeySource.selectedVirtualKey()
                .flatMap(com.solraria.kaas.library.e.a.ConnectedDeviceGuard.requireConnected(bleClient))
                .flatMap(vkp -> {
                    KaasDevice kaasDevice = bleClient.getKaasDevice(vkp.getBluetoothName());
                    // RxJava turns an exception thrown inside the flatMap function into an error
                    // of the returned Single. A device unknown to bleClient therefore ends the
                    // call with KaaSBleException.
                    if (kaasDevice == null) {
                        throw new KaaSBleException("No active connection or device not scanned");
                    }
                    KaasBleConnection bleConnection = kaasDevice.getKaasBleConnection();

                    // Controllers are tried in this order and the first match wins: RABBIT goes to
                    // the VehicleDataSynthesizer-typed controller, MOUSE to the MouseVehicleDataController-typed one.
                    List<com.solraria.kaas.library.internal.b.VehicleDataController> commands = Arrays.asList(rabbitController, mouseController);

                    // Pick the controller matching the vehicle's module type
                    for (com.solraria.kaas.library.internal.b.VehicleDataController command : commands) {
                        // Example with a MOUSE key: the rabbit controller fails the first check on
                        // module type. Unless it is also a MouseVehicleDataController, it fails
                        // the second check on subtype, so the loop moves on and the mouse
                        // controller answers.
                        if (command instanceof com.solraria.kaas.library.internal.b.VehicleDataSynthesizer && vkp.getSharedDeviceModuleType() == ModuleType.RABBIT) {
                            return command.readVehicleData(bleConnection, params.synthesisRequest);
                        }
                        if (command instanceof com.solraria.kaas.library.internal.b.MouseVehicleDataController && vkp.getSharedDeviceModuleType() == ModuleType.MOUSE) {
                            return command.readVehicleData(bleConnection, params.synthesisRequest);
                        }
                    }

                    // Reached when the module type is neither RABBIT nor MOUSE, or when no
                    // controller has the matching subtype.
                    return Single.error(new IllegalArgumentException("Implementation not available"));
                });
    }

    @Override
    protected final String tag() {
        return ReadVehicleData.class.getSimpleName();
    }

    /**
     * Wraps the SynthesisRequest that is handed to the chosen controller. The constructor is
     * private, so instances come only from of().
     */
    public static final class Params {

        private final SynthesisRequest synthesisRequest;

        private Params(SynthesisRequest synthesisRequest) {
            this.synthesisRequest = synthesisRequest;
        }

        public static Params of(SynthesisRequest synthesisRequest) {
            return new Params(synthesisRequest);
        }

        @Override
        public final String toString() {
            return "Params{" +
                    "synthesisRequest=" + synthesisRequest +
                    '}';
        }
    }
}
