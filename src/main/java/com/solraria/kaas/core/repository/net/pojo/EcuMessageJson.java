package com.solraria.kaas.core.repository.net.pojo;

/**
 * An ECU message as the backend sends it; encodedMessage is Base64.
 */
public final class EcuMessageJson {

    private long id;
    private String sharedDeviceId;
    private long serialNumber;
    private String encodedMessage;

    public long getId() {
        return id;
    }

    public String getSharedDeviceId() {
        return sharedDeviceId;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public String getEncodedMessage() {
        return encodedMessage;
    }
}
