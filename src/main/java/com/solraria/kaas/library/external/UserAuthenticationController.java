package com.solraria.kaas.library.external;

import io.reactivex.Flowable;

/**
 * Implemented by the app: asks the user to unlock the phone, or to set up a lock screen, when the
 * SDK's keys need it. Each request emits true once the user did it, false if they refused.
 */
public interface UserAuthenticationController {

    Flowable<Boolean> requestUserAuthentication();

    Flowable<Boolean> requestSecureLockScreen();

    void requestCancelAuthentication();
}
