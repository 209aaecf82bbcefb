package com.solraria.kaas.core.repository.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An ECU message the backend issued for a shared device, stored until the backend stops listing
 * it. The id is the backend's.
 */
@Entity(tableName = "ecu_message")
public final class EcuMessage {

    @PrimaryKey
    private long id;
    @ColumnInfo(name = "shared_device_id")
    private String sharedDeviceId;
    @ColumnInfo(name = "serial_number")
    private long serialNumber;
    @ColumnInfo(name = "encoded_message")
    private String encodedMessage;

    /** The message's id. */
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

    /** Base64 of the message bytes. */
    public String getEncodedMessage() {
        return encodedMessage;
    }

    public void setEncodedMessage(String encodedMessage) {
        this.encodedMessage = encodedMessage;
    }
}
