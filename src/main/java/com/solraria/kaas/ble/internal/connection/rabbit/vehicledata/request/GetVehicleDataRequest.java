/*
 * Collects the item ids for a one-off read; the constructor copies the caller's list, so later
 * edits to that list are not seen, while getItems returns the internal list itself.
 */
package com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.request;

import java.util.ArrayList;
import java.util.List;

/**
 * The items to read once, answered within the timeout in seconds.
 */
public final class GetVehicleDataRequest {

    private final int timeout;
    private final List<Long> items;

    public GetVehicleDataRequest(int timeout) {
        this(timeout, new ArrayList<>());
    }

    public GetVehicleDataRequest(int timeout, List<Long> items) {
        this.timeout = timeout;
        this.items = new ArrayList<>(items);
    }

    public void addItem(Long item) {
        items.add(item);
    }

    public int getTimeout() {
        return timeout;
    }

    public List<Long> getItems() {
        return items;
    }
}
