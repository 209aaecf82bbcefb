/*
 * Builds a session request from the device's public keys and optional push token. execute
 * initialises the security provider with the offline-key flag and stops with a KeyStoreException
 * if that did not succeed. It then fills one RequestToken with the online public key, the offline
 * public key when requested and, if push is enabled, the push token. If a step fails because the
 * user is not authenticated or has no secure lock screen, the user authentication controller is
 * asked to resolve it and the chain is retried. The token text is a version prefix followed by
 * Base64-encoded JSON describing the keys, the phone and the SDK.
 */
package com.solraria.kaas.library.e;

import android.util.Base64;

import com.solraria.kaas.core.security.SecurityController;
import com.solraria.kaas.library.external.SessionRequest;
import com.solraria.kaas.library.external.UserAuthenticationController;
import com.solraria.kaas.library.internal.session.SessionRequestTokenJson;
import com.solraria.kaas.library.push.PushController;
import com.solraria.kaas.core.security.exception.NoSecureLockScreenException;
import com.solraria.kaas.core.security.exception.UserNotAuthenticatedException;
import timber.log.Timber;
import com.google.gson.Gson;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import org.reactivestreams.Publisher;

public class KAAS extends ConnectionOperation<SessionRequest, Boolean> {
    private final UserAuthenticationController userAuthenticationController;
    private final PushController            pushController;
    private final SecurityController        securityController;

    @Inject
    KAAS(com.solraria.kaas.library.d.CallExecutor executor,
         com.solraria.kaas.library.KAAS$1 kaas,
         PushController            pushController,
         SecurityController        securityController
    ) {
        super(executor);
        this.pushController           = pushController;
        this.securityController       = securityController;
        // Read from the shared library instance when this operation is built; if it is null, every
        // failure ends the chain without a retry.
        this.userAuthenticationController = com.solraria.kaas.library.KAAS.shared.getUserAuthenticationController();
    }

    @Override
    protected final Single<SessionRequest> execute(final Boolean withOfflineKey) {
        Single<RequestToken> singleSource ;
        // A provider result that is not successful is turned into a KeyStoreException here, so the
        // chain stops before any key is read.
        singleSource = securityController.initProvider(withOfflineKey)
            .map(result -> {
                if (!result.isSuccessful()) {
                    throw new KeyStoreException("Keystore not initialized");
                }
                return new RequestToken();
            }).flatMap(requestToken ->
                securityController.getPublicKey(true)
                    .map(onlinePublicKey -> {
                        // One RequestToken object travels through every step and is filled in
                        // place.
                        requestToken.onlinePublicKey = onlinePublicKey;
                        return requestToken;
                    })
            );
        // Without the offline key, offlinePublicKey keeps its empty-string default in the JSON.
        if (withOfflineKey) {
            singleSource = singleSource.flatMap(requestToken ->
                securityController.getPublicKey(false)
                    .map(offlinePublicKey -> {
                        requestToken.offlinePublicKey = offlinePublicKey;
                        return requestToken;
                    })
            );
        }
        return singleSource.flatMap(requestToken -> {
                // Push is optional: when disabled, pushToken stays null and the token is passed on
                // unchanged.
                if (pushController.isEnabled()) {
                    return pushController.getPushToken().flatMap(pushToken -> {
                        requestToken.pushToken = pushToken;
                        return Single.just(requestToken);
                    });
                } else {
                    return Single.just(requestToken);
                }
            })
            // asks the user to authenticate or to set up a lock screen, then retries
            .retryWhen(errors -> errors.flatMap((Function<Throwable, Publisher<?>>) throwable -> {
                    // retryWhen resubscribes the whole chain, from initProvider on, each time the
                    // publisher returned here emits; an error from it ends the chain. Example: a
                    // UserNotAuthenticatedException calls requestUserAuthentication, and when that
                    // emits, the chain starts again.
                    if (userAuthenticationController == null) {
                        return Flowable.error(throwable);
                    }
                    if (throwable instanceof UserNotAuthenticatedException) {
                        Timber.w("Request for user authentication");
                        return userAuthenticationController.requestUserAuthentication();
                    }
                    if (throwable instanceof NoSecureLockScreenException) {
                        Timber.w("Request for user to setup lock screen");
                        return userAuthenticationController.requestSecureLockScreen();
                    }
                    return Flowable.error(throwable);
                })
                .timeout(2, TimeUnit.MINUTES, observer -> {
                    // The retry signals are timed. If 2 minutes pass from subscription, or from
                    // the previous retry, without one, pending authentication is cancelled on the
                    // controller and the chain fails with TimeoutException.
                    if (userAuthenticationController != null) {
                        userAuthenticationController.requestCancelAuthentication();
                    }
                    Flowable.error(new TimeoutException()).subscribe(observer);
                })
            )
            .map(RequestToken::toSessionRequest);
    }

    @Override
    protected final String tag() {
        return "GetSessionToken";
    }

    /*===========================================================================
    | Internal
    ==========================================================================*/
    /**
     * Data encoded into the session request token.
     */
    final class RequestToken {
        /**
         * Filled step by step by execute; pushToken stays null when push is disabled.
         */
        private String onlinePublicKey;
        private String offlinePublicKey = "";
        private String pushToken;

        /**
         * Wraps the text from toString, so the JSON is built afresh with the current Build values
         * on each call.
         */
        final SessionRequest toSessionRequest() {
            return new SessionRequest(toString());
        }

        @Override
        public final String toString() {
            final SessionRequestTokenJson json = new SessionRequestTokenJson();
            // The JSON version and the text prefix written below are both fixed at 1.
            json.version                = 1;
            json.offlinePublicKey       = offlinePublicKey;
            json.onlinePublicKey        = onlinePublicKey;
            json.phoneBrand             = android.os.Build.BRAND;
            json.phoneModel             = android.os.Build.MODEL;
            json.phoneOS                = "Android";
            json.phoneOSVersion         = Integer.toString(android.os.Build.VERSION.SDK_INT);
            json.sdkVersion             = "1.2.3";
            json.pushProviderToken      = pushToken;
            // The result is 1$ followed by the Base64 of the UTF-8 JSON. Base64.DEFAULT wraps long
            // output across lines and ends it with a newline.
            return new StringBuilder()
                .append("1")
                .append("$")
                .append(Base64.encodeToString(
                    new Gson().toJson(json).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT))
                .toString();
        }
    }
}
