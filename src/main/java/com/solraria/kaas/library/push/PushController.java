package com.solraria.kaas.library.push;

import io.reactivex.Single;

/**
 * Push is on when the app gave the SDK its push provider token; the token then goes into the
 * session request.
 */
public final class PushController {

    private final String pushToken;

    public PushController(String pushToken) {
        this.pushToken = pushToken;
    }

    public boolean isEnabled() {
        return pushToken != null;
    }

    public Single<String> getPushToken() {
        return Single.just(pushToken);
    }
}
