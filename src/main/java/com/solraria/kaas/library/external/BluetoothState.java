/*
 * Public enum of five Bluetooth readiness states, with no values attached.
 */
package com.solraria.kaas.library.external;

public enum BluetoothState {
    BLUETOOTH_NOT_AVAILABLE,
    LOCATION_PERMISSION_NOT_GRANTED,
    BLUETOOTH_NOT_ENABLED,
    LOCATION_SERVICES_NOT_ENABLED,
    READY
}
