/*
 * Maps item ids to their subscription options in insertion order; adding an item again replaces
 * its options but keeps its first position, and getItemSubscriptions returns the live map.
 */
package com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items to follow, each with its options.
 */
public final class SubscribeVehicleDataRequest {

    private final Map<Integer, SubscriptionOptions> itemSubscriptions = new LinkedHashMap<>();

    public void addItemSubscription(Integer item, SubscriptionOptions options) {
        itemSubscriptions.put(item, options);
    }

    public Map<Integer, SubscriptionOptions> getItemSubscriptions() {
        return itemSubscriptions;
    }
}
