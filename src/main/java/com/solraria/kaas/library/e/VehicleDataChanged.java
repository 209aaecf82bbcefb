/*
 * Streams vehicle-data updates from the vehicle of the selected virtual key as SynthesisResponse
 * values. stream() checks the session and gets the selected key as a one-item Flowable. It takes
 * the BLE connection of the device registered under the key's Bluetooth name, then switches to the
 * update stream of whichever injected VehicleDataController matches the key's module type.
 * Controller choice follows ReadVehicleData, but vehicleDataChanged is called with a
 * SynthesisChangedRequest instead of making a one-off read.
 */
package com.solraria.kaas.library.e;

import com.solraria.kaas.ble.KaasBleClient;
import com.solraria.kaas.ble.KaasBleConnection;
import com.solraria.kaas.core.repository.entity.ModuleType;
import com.solraria.kaas.library.exception.SessionClosedException;
import com.solraria.kaas.library.external.SynthesisChangedRequest;
import com.solraria.kaas.library.external.SynthesisResponse;

import io.reactivex.Flowable;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class VehicleDataChanged extends ConnectionOperation<SynthesisResponse, VehicleDataChanged.Params> {

    private final com.solraria.kaas.library.c.SessionState sessionState;
    private final KaasBleClient bleClient;
    private final com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource;
    private final com.solraria.kaas.library.internal.b.VehicleDataController rabbitController;
    private final com.solraria.kaas.library.internal.b.VehicleDataController mouseController;

    @Inject
    VehicleDataChanged(com.solraria.kaas.library.d.CallExecutor executor,
                       com.solraria.kaas.library.KAAS$1 kaas,
                       com.solraria.kaas.library.c.SessionState sessionState,
                       KaasBleClient bleClient,
                       com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource,
                       @Named("RabbitVehicleDataController") com.solraria.kaas.library.internal.b.VehicleDataController rabbitController,
                       @Named("MouseVehicleDataController") com.solraria.kaas.library.internal.b.VehicleDataController mouseController) {
        super(executor);
        this.sessionState = sessionState;
        this.bleClient = bleClient;
        this.virtualKeySource = virtualKeySource;
        this.rabbitController = rabbitController;
        this.mouseController = mouseController;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final Flowable<SynthesisResponse> stream(Params params) {
        // Checked once when stream() is called; a closed session returns a Flowable that fails at
        // once with SessionClosedException.
        if (!sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            return Flowable.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first"));
        }
        return virtualKeySource.selectedVirtualKey().toFlowable()
                .flatMap(vkp -> {
                    // No guard or null check comes before this lookup, so bleClient must already
                    // hold a device for the key's Bluetooth name. Otherwise the call throws inside
                    // flatMap, and RxJava delivers the exception as the stream's error.
                    KaasBleConnection kaasBleConnection = bleClient.getKaasDevice(vkp.getBluetoothName()).getKaasBleConnection();
                    // The first matching controller wins: RABBIT goes to the VehicleDataSynthesizer-typed one,
                    // MOUSE to the MouseVehicleDataController-typed one.
                    List<com.solraria.kaas.library.internal.b.VehicleDataController> commands = Arrays.asList(rabbitController, mouseController);

                    // Pick the controller matching the vehicle's module type
                    for (com.solraria.kaas.library.internal.b.VehicleDataController command : commands) {
                        // Example with a RABBIT key: if rabbitController is a
                        // VehicleDataSynthesizer, its update stream becomes the result and
                        // mouseController is never consulted.
                        if (command instanceof com.solraria.kaas.library.internal.b.VehicleDataSynthesizer && vkp.getSharedDeviceModuleType() == ModuleType.RABBIT) {
                            return command.vehicleDataChanged(kaasBleConnection, params.request);
                        }
                        if (command instanceof com.solraria.kaas.library.internal.b.MouseVehicleDataController && vkp.getSharedDeviceModuleType() == ModuleType.MOUSE) {
                            return command.vehicleDataChanged(kaasBleConnection, params.request);
                        }
                    }
                    // Reached for a module type other than RABBIT or MOUSE, or when neither
                    // controller has the needed subtype; the stream then ends with this error.
                    return Flowable.error(new IllegalArgumentException("Implementation not available"));
                });
    }

    @Override
    protected final String tag() {
        return VehicleDataChanged.class.getSimpleName();
    }

    public static final class Params {

        /**
         * The change request, handed unchanged to the chosen controller's vehicleDataChanged.
         */
        private final SynthesisChangedRequest request;

        private Params(SynthesisChangedRequest request) {
            this.request = request;
        }

        /**
         * The only way to build Params, since the constructor is private.
         */
        public static VehicleDataChanged.Params of(SynthesisChangedRequest synthesisChangedRequest) {
            return new VehicleDataChanged.Params(synthesisChangedRequest);
        }

        @Override
        public final String toString() {
            return "Params{" +
                    "synthesisChangedRequest=" + request +
                    '}';
        }
    }
}
