/*
 * KaaSBleException with a fixed message that takes no arguments or cause.
 */
package com.solraria.kaas.library.exception.ble;

public class KaaSBleScanDeviceNotFoundException extends KaaSBleException {

    public KaaSBleScanDeviceNotFoundException() {
        super("The vehicle was not found by the scan");
    }
}
