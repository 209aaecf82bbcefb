/*
 * Serves as a retryWhen handler. User-not-authenticated errors trigger a prompt through the
 * UserAuthenticationController, and a confirmed authentication resubscribes the source. Every
 * other outcome ends the source with an error.
 */
package com.solraria.kaas.library.internal.c;

import android.os.Build;
import android.security.keystore.UserNotAuthenticatedException;

import com.solraria.kaas.library.external.UserAuthenticationController;
import timber.log.Timber;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.reactivestreams.Publisher;

final class UserNotAuthenticatedRetry implements Function<Flowable<Throwable>, Publisher<?>> {

    private UserAuthenticationController authController;
    private static final int USER_AUTHENTICATION_TIMEOUT_IN_MINUTES = 2;

    UserNotAuthenticatedRetry(UserAuthenticationController ac) {
        this.authController = ac;
    }

    @Override
    public Publisher<?> apply(Flowable<Throwable> throwableFlowable) throws Exception {
        final UserAuthenticationController userAuthenticationController = authController;
        return throwableFlowable.flatMap((Function<Throwable, Publisher<Throwable>>) error -> {
            // The platform keystore exception exists only from Android M on, so the version is
            // tested first; the library's own exception type is handled the same way on any
            // version.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    && (error instanceof UserNotAuthenticatedException)) {
                if (userAuthenticationController == null) {
                    Timber.e(error, "No implementation from UserAuthenticationController` provided");
                    return Flowable.error(error);
                }
                return Flowable.just(error);
            } else if (error instanceof com.solraria.kaas.core.security.exception.UserNotAuthenticatedException) {
                if (userAuthenticationController == null) {
                    Timber.e(error, "No implementation from UserAuthenticationController` provided");
                    return Flowable.error(error);
                }
                return Flowable.just(error);
            }
            // Errors of any other type end the retry chain and reach the caller unchanged.
            return Flowable.error(error);
        }).flatMap((Function<Throwable, Publisher<?>>) requestError -> authController
                .requestUserAuthentication()
                .timeout(USER_AUTHENTICATION_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES, subscriber -> {
                    authController.requestCancelAuthentication();
                    Flowable.<Boolean>error(new TimeoutException()).subscribe(subscriber);
                })
                .flatMap((Function<Boolean, Flowable<Boolean>>) success -> {
                    // A refusal rethrows the original error; true makes retryWhen resubscribe and
                    // open the session again.
                    if (!success) {
                        return Flowable.error(requestError);
                    }
                    return Flowable.just(true);
                }));
    }
}
