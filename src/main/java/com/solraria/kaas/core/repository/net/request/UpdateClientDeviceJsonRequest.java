package com.solraria.kaas.core.repository.net.request;

/**
 * Tells the backend the client device's push provider token.
 */
public final class UpdateClientDeviceJsonRequest {

    private final String pushProviderToken;

    public UpdateClientDeviceJsonRequest(String pushProviderToken) {
        this.pushProviderToken = pushProviderToken;
    }
}
