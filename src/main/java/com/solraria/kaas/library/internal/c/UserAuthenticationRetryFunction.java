/*
 * Decides, for each error from opening a session, whether to retry after asking the user to
 * authenticate. A user-not-authenticated exception passes on only when a
 * UserAuthenticationController is present; this can be the Android keystore one on API 23 and
 * later, or the core security one. Any other error, or a missing controller, ends the retry with
 * the original error. Each error that passes triggers a user authentication request, and a true
 * answer tells retryWhen to resubscribe.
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

final class UserAuthenticationRetryFunction implements Function<Flowable<Throwable>, Publisher<Boolean>> {

    private UserAuthenticationController userAuthenticationController;

    UserAuthenticationRetryFunction(final UserAuthenticationController userAuthenticationController) {
        this.userAuthenticationController = userAuthenticationController;
    }

    @Override
    public Publisher<Boolean> apply(final Flowable<Throwable> errors) {
        return errors.flatMap(error -> {
        	// The keystore exception class exists only from API 23, so its instanceof check is
        	// guarded by the SDK level.
        	if (Build.VERSION.SDK_INT >= 23) {
        		if ((error instanceof UserNotAuthenticatedException)) {
                    if (userAuthenticationController == null) {
                    	Timber.e(error, "No implementation from UserAuthenticationController` provided");
                    	return Flowable.error(error);
                    } else {
                    	return Flowable.just(error);
                    }
                }
        	}

            if (error instanceof com.solraria.kaas.core.security.exception.UserNotAuthenticatedException) {
                if (userAuthenticationController == null) {
                	Timber.e(error, "No implementation from UserAuthenticationController` provided");
                	return Flowable.error(error);
                } else {
                	return Flowable.just(error);
                }
            }

            return Flowable.error(error);
        }).flatMap(error ->
                    userAuthenticationController.requestUserAuthentication()
                    .timeout(2, TimeUnit.MINUTES, subscriber -> {
                        // Runs when requestUserAuthentication emits nothing within two minutes:
                        // the pending request is cancelled and a TimeoutException ends the retry.
                        userAuthenticationController.requestCancelAuthentication();
                        Flowable.<Boolean>error(new TimeoutException()).subscribe(subscriber);
                    })
                    .flatMap(isAuthenticated -> {
                        // A refusal re-raises the original error, so retryWhen fails with it
                        // instead of retrying; true causes one more openSession attempt.
                        if (!isAuthenticated) {
                            return Flowable.<Boolean>error(error);
                        } else {
                            return Flowable.just(true);
                        }

                    })

        );
    }
    
}
