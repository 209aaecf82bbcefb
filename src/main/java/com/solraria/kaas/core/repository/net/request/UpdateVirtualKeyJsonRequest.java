/*
 * Holds the key id and the new allowed-actions string for an update, plus an integrator id kept
 * apart for the caller.
 */
package com.solraria.kaas.core.repository.net.request;

/**
 * Asks the backend to change the actions a virtual key allows.
 */
public final class UpdateVirtualKeyJsonRequest {

    /**
     * transient leaves this field out of Java serialization. In this class only the getter exposes
     * it.
     */
    private final transient String integratorId;
    private final String id;
    private final String clientDeviceActionsAllowed;

    public UpdateVirtualKeyJsonRequest(String integratorId, String id, String clientDeviceActionsAllowed) {
        this.integratorId = integratorId;
        this.id = id;
        this.clientDeviceActionsAllowed = clientDeviceActionsAllowed;
    }

    public String getIntegratorId() {
        return integratorId;
    }
}
