/*
 * Mutable holder pairing a shared device id with its encoded command; both fields stay null until
 * set, and EcuCommandRepository passes lists of these on to its data store.
 */
package com.solraria.kaas.core;

/**
 * A command record a vehicle produced, forwarded to the backend.
 */
public final class EcuCommandPrivate {

    private String sharedDeviceId;
    private String encodedCommand;

    public String getSharedDeviceId() {
        return sharedDeviceId;
    }

    public void setSharedDeviceId(String sharedDeviceId) {
        this.sharedDeviceId = sharedDeviceId;
    }

    public String getEncodedCommand() {
        return encodedCommand;
    }

    public void setEncodedCommand(String encodedCommand) {
        this.encodedCommand = encodedCommand;
    }
}
