package com.solraria.kaas.ble.internal.authentication;

import com.solraria.kaas.ble.KaasBleConnection;

import io.reactivex.Single;

/**
 * Authenticates a new BLE connection before it counts as connected; revoked when it ends.
 */
public interface AuthenticationController {

    Single<AuthenticationState> authenticate(KaasBleConnection connection);

    void revoke();

    enum AuthenticationState {
        SUCCESSFUL,
        AUTHENTICATION_FAILED,
        ERROR_UNKNOWN;

        public boolean isSuccessful() {
            return this == SUCCESSFUL;
        }
    }
}
