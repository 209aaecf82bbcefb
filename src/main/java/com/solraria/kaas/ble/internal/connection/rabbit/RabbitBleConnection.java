package com.solraria.kaas.ble.internal.connection.rabbit;

import android.bluetooth.BluetoothGattService;

import com.polidea.rxandroidble2.RxBleConnection;
import com.solraria.kaas.ble.KaasBleConnection;

/**
 * The connection to a RABBIT or a MOUSE module. Only RABBIT modules offer the vehicle data
 * service; MOUSE modules serve vehicle data as transfer resources.
 */
public final class RabbitBleConnection extends KaasBleConnection {

    private final VehicleDataService vehicleDataService;

    public RabbitBleConnection(RxBleConnection connection, BluetoothGattService service, int mtu) {
        super(connection, mtu);
        vehicleDataService = service.getCharacteristic(VEHICLE_DATA) == null
                ? null : new VehicleDataService(channel(VEHICLE_DATA));
    }

    /**
     * The vehicle data service, or null on a MOUSE module.
     */
    public VehicleDataService getVehicleDataService() {
        return vehicleDataService;
    }
}
