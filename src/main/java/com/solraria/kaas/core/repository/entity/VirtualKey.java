/*
 * Stores a virtual key as a mutable Room entity in which every column has a plain getter and
 * setter and nothing is checked on set. Nullable Integer columns keep a missing value apart from
 * 0, while the primitive columns read 0 or false until set.
 */
package com.solraria.kaas.core.repository.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * A virtual key as the backend issued it and the cache stores it. A key is one row per id and
 * client key kind (online or offline); dates are epoch milliseconds.
 */
@Entity(tableName = "virtual_key", primaryKeys = {"id", "flag_client_device_public_key_online"})
public final class VirtualKey {

    // Starts non-null so the @NonNull primary-key field has a value on a fresh instance; with no
    // @ColumnInfo, Room names its column after the field, which is the id the primaryKeys list
    // refers to.
    @NonNull
    private String id = "";
    @ColumnInfo(name = "serial_number")
    private long serialNumber;
    @ColumnInfo(name = "interval_start_date")
    private long intervalStartDate;
    // Nothing ties this to intervalStartDate, so an end before the start is stored as given.
    @ColumnInfo(name = "interval_end_date")
    private long intervalEndDate;
    @ColumnInfo(name = "shared_device_id")
    private String sharedDeviceId;
    @ColumnInfo(name = "bluetooth_name")
    private String bluetoothName;
    @ColumnInfo(name = "shared_device_public_key")
    private String sharedDevicePublicKey;
    // Kept as plain text, and this class does no conversion to ModuleType, so any string the
    // setter gets is stored.
    @ColumnInfo(name = "shared_device_module_type")
    private String sharedDeviceModuleType;
    // Boxed so a missing slot stays null instead of becoming 0.
    @ColumnInfo(name = "slot_id")
    private Integer slotId;
    // Boxed like slotId; null is what getVirtualKeyVersion returns when no version was set.
    @ColumnInfo(name = "ecu_message_version")
    private Integer ecuMessageVersion;
    // Part of the composite key, so flipping it on a stored key addresses a different row rather
    // than changing the old one.
    @ColumnInfo(name = "flag_client_device_public_key_online")
    private boolean flagClientDevicePublicKeyOnline;
    @ColumnInfo(name = "client_device_actions_allowed")
    private String clientDeviceActionsAllowed;
    // Primitive, so a key whose count was never set reads 0.
    @ColumnInfo(name = "client_device_number_of_actions_allowed")
    private int clientDeviceNumberOfActionsAllowed;
    @ColumnInfo(name = "signature_middleware")
    private String signatureMiddleware;

    /** The key's id. */
    @NonNull
    public String getId() {
        return id;
    }

    // The @NonNull annotation is only a static hint, and a null passed here is not rejected at
    // runtime.
    public void setId(@NonNull String id) {
        this.id = id;
    }

    /** Whether the key is for the client's online public key. */
    public boolean isFlagClientDevicePublicKeyOnline() {
        return flagClientDevicePublicKeyOnline;
    }

    // Setting this before saving decides which of the two possible rows for the id is written.
    public void setFlagClientDevicePublicKeyOnline(boolean flagClientDevicePublicKeyOnline) {
        this.flagClientDevicePublicKeyOnline = flagClientDevicePublicKeyOnline;
    }

    /** The key's ECU message version, null when the backend gave none. */
    public Integer getVirtualKeyVersion() {
        return ecuMessageVersion;
    }

    public void setEcuMessageVersion(Integer ecuMessageVersion) {
        this.ecuMessageVersion = ecuMessageVersion;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public long getIntervalStartDate() {
        return intervalStartDate;
    }

    public void setIntervalStartDate(long intervalStartDate) {
        this.intervalStartDate = intervalStartDate;
    }

    public long getIntervalEndDate() {
        return intervalEndDate;
    }

    public void setIntervalEndDate(long intervalEndDate) {
        this.intervalEndDate = intervalEndDate;
    }

    public String getSharedDeviceId() {
        return sharedDeviceId;
    }

    public void setSharedDeviceId(String sharedDeviceId) {
        this.sharedDeviceId = sharedDeviceId;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public String getSharedDevicePublicKey() {
        return sharedDevicePublicKey;
    }

    public void setSharedDevicePublicKey(String sharedDevicePublicKey) {
        this.sharedDevicePublicKey = sharedDevicePublicKey;
    }

    public String getSharedDeviceModuleType() {
        return sharedDeviceModuleType;
    }

    public void setSharedDeviceModuleType(String sharedDeviceModuleType) {
        this.sharedDeviceModuleType = sharedDeviceModuleType;
    }

    public Integer getSlotId() {
        return slotId;
    }

    public void setSlotId(Integer slotId) {
        this.slotId = slotId;
    }

    public String getClientDeviceActionsAllowed() {
        return clientDeviceActionsAllowed;
    }

    public void setClientDeviceActionsAllowed(String clientDeviceActionsAllowed) {
        this.clientDeviceActionsAllowed = clientDeviceActionsAllowed;
    }

    public int getClientDeviceNumberOfActionsAllowed() {
        return clientDeviceNumberOfActionsAllowed;
    }

    public void setClientDeviceNumberOfActionsAllowed(int clientDeviceNumberOfActionsAllowed) {
        this.clientDeviceNumberOfActionsAllowed = clientDeviceNumberOfActionsAllowed;
    }

    public String getSignatureMiddleware() {
        return signatureMiddleware;
    }

    // Stored and returned unchanged, with no check against the key's other fields.
    public void setSignatureMiddleware(String signatureMiddleware) {
        this.signatureMiddleware = signatureMiddleware;
    }
}
