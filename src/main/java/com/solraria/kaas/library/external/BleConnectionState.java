/*
 * Public enum of four BLE link states, with no values or logic attached.
 */
package com.solraria.kaas.library.external;

public enum BleConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
