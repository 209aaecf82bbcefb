/*
 * Wraps the received values keyed by int item id in an Android SparseArray, each key holding a
 * list so one item can carry several values; nothing is copied.
 */
package com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.response;

import android.util.SparseArray;

import java.util.List;

public final class VehicleDataResponse {

    private final SparseArray<List<VehicleDataItemResponse>> vehicleDataItems;

    public VehicleDataResponse(SparseArray<List<VehicleDataItemResponse>> vehicleDataItems) {
        this.vehicleDataItems = vehicleDataItems;
    }

    /**
     * The values received, by item id.
     */
    public SparseArray<List<VehicleDataItemResponse>> getVehicleDataItems() {
        return vehicleDataItems;
    }
}
