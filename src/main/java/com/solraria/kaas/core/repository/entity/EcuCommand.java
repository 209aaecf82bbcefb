package com.solraria.kaas.core.repository.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * An ECU command record a vehicle produced, kept until the backend has taken it.
 */
@Entity(tableName = "ecu_command", primaryKeys = {"shared_device_id", "encoded_command"})
public final class EcuCommand {

    @NonNull
    @ColumnInfo(name = "shared_device_id")
    private final String sharedDeviceId;
    /** Base64 of the record's bytes. */
    @NonNull
    @ColumnInfo(name = "encoded_command")
    private final String encodedCommand;

    public EcuCommand(@NonNull String sharedDeviceId, @NonNull String encodedCommand) {
        this.sharedDeviceId = sharedDeviceId;
        this.encodedCommand = encodedCommand;
    }

    @NonNull
    public String getSharedDeviceId() {
        return sharedDeviceId;
    }

    @NonNull
    public String getEncodedCommand() {
        return encodedCommand;
    }
}
