/*
 * KaaSBleException with a fixed message and no arguments or cause.
 */
package com.solraria.kaas.library.exception.ble;

public class KaaSBleTimeSyncException extends KaaSBleException {

    public KaaSBleTimeSyncException() {
        super("The vehicle clock could not be synchronised");
    }
}
