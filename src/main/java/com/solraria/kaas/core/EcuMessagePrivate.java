package com.solraria.kaas.core;

/**
 * A message the backend issued for a vehicle, sent to it in serial order.
 */
public final class EcuMessagePrivate {

    private long serialNumber;
    private String encodedMessage;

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
}
