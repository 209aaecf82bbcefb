/*
 * KaaSBleException with a fixed message and no arguments or cause.
 */
package com.solraria.kaas.library.exception.ble;

public class KaaSBleNotConnectedException extends KaaSBleException {

    public KaaSBleNotConnectedException() {
        super("The vehicle is not connected");
    }
}
