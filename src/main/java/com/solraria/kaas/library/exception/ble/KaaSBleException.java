package com.solraria.kaas.library.exception.ble;

/**
 * Base of the BLE errors the SDK reports; a plain instance carries the error it stands for.
 */
public class KaaSBleException extends RuntimeException {

    public KaaSBleException(String message) {
        super(message);
    }

    public KaaSBleException(Throwable cause) {
        super(cause);
    }
}
