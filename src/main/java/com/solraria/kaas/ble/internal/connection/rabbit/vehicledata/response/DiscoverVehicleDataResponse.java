/*
 * Wraps the item ids a discovery returned; the list is kept as given, without copying.
 */
package com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.response;

import java.util.List;

public final class DiscoverVehicleDataResponse {

    private final List<Long> itemList;

    public DiscoverVehicleDataResponse(List<Long> itemList) {
        this.itemList = itemList;
    }

    public List<Long> getItemList() {
        return itemList;
    }
}
