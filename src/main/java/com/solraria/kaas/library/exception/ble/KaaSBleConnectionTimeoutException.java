/*
 * KaaSBleException with a fixed message; the timeout is appended as a bare number with no unit.
 */
package com.solraria.kaas.library.exception.ble;

public class KaaSBleConnectionTimeoutException extends KaaSBleException {

    public KaaSBleConnectionTimeoutException(long timeout) {
        super("The vehicle was found but the connection did not complete within " + timeout);
    }
}
