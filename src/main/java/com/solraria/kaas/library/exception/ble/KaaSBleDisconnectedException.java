/*
 * KaaSBleException with a fixed message and no arguments or cause.
 */
package com.solraria.kaas.library.exception.ble;

public class KaaSBleDisconnectedException extends KaaSBleException {

    public KaaSBleDisconnectedException() {
        super("The vehicle disconnected");
    }
}
