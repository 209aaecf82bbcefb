/*
 * KaaSBleException with a fixed message that takes no arguments and no cause.
 */
package com.solraria.kaas.library.exception.ble;

public class KaaSBleAuthenticationException extends KaaSBleException {

    public KaaSBleAuthenticationException() {
        super("The vehicle refused the authentication");
    }
}
