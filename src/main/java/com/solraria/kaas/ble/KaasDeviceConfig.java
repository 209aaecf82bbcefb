/*
 * Holds the two settings a device connection is made with: the controller that authenticates a new
 * connection and the MTU to request. Both are final, so a built config never changes.
 */
package com.solraria.kaas.ble;

import com.solraria.kaas.ble.internal.authentication.AuthenticationController;

/**
 * How to connect to a device: the controller that authenticates the connection and the MTU to ask
 * for.
 */
public final class KaasDeviceConfig {

    private final AuthenticationController authenticationController;
    private final int mtu;

    private KaasDeviceConfig(AuthenticationController authenticationController, int mtu) {
        this.authenticationController = authenticationController;
        this.mtu = mtu;
    }

    public AuthenticationController getAuthenticationController() {
        return authenticationController;
    }

    public int getMtu() {
        return mtu;
    }

    public static final class Builder {

        private final AuthenticationController authenticationController;
        private final int mtu;

        /**
         * Both values are required up front; build() passes the same two values to each config it
         * makes, so one Builder can produce several equal configs.
         */
        public Builder(AuthenticationController authenticationController, int mtu) {
            this.authenticationController = authenticationController;
            this.mtu = mtu;
        }

        public KaasDeviceConfig build() {
            return new KaasDeviceConfig(authenticationController, mtu);
        }
    }
}
