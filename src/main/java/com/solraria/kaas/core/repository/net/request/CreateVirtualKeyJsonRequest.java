package com.solraria.kaas.core.repository.net.request;

/**
 * Asks the backend for a new virtual key to a shared device.
 */
public final class CreateVirtualKeyJsonRequest {

    private final String sharedDeviceId;

    public CreateVirtualKeyJsonRequest(String sharedDeviceId) {
        this.sharedDeviceId = sharedDeviceId;
    }
}
