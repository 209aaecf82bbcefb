package com.solraria.kaas.core;

/**
 * A message the backend issued for a vehicle, sent to it in serial order.
 */
public final class EcuMessagePrivate {

    private long id;
    private String sharedDeviceId;
    private long serialNumber;
    private String encodedMessage;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSharedDeviceId() {
        return sharedDeviceId;
    }

    public void setSharedDeviceId(String sharedDeviceId) {
        this.sharedDeviceId = sharedDeviceId;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getEncodedMessage() {
        return encodedMessage;
    }

    public void setEncodedMessage(String encodedMessage) {
        this.encodedMessage = encodedMessage;
    }

    @Override
    public String toString() {
        return "EcuMessagePrivate{"
                + "id=" + id
                + ", sharedDeviceId=" + sharedDeviceId
                + ", serialNumber=" + serialNumber
                + ", encodedMessage=" + encodedMessage
                + '}';
    }
}
