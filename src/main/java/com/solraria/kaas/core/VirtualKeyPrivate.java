/*
 * Mutable bean holding one virtual key; VirtualKeyRepository fills it field by field from a cached
 * VirtualKey, converting the start and end dates to Joda DateTime and the module type name to
 * ModuleType. No setter checks its argument, so any combination of values can be stored.
 */
package com.solraria.kaas.core;

import com.solraria.kaas.core.repository.entity.ModuleType;
import org.joda.time.DateTime;

/**
 * A virtual key as the SDK uses it, whatever the layer it came from.
 */
public final class VirtualKeyPrivate {

    private String id;
    /**
     * Primitive, so an unset key reads 0 rather than null.
     */
    private long serialNumber;
    private DateTime intervalStartDate;
    private DateTime intervalEndDate;
    private String sharedDeviceId;
    private String bluetoothName;
    private String sharedDevicePublicKey;
    /**
     * Stays null when the cached key has no module type name.
     */
    private ModuleType sharedDeviceModuleType;
    /**
     * Boxed, so null is possible and is passed through from the cached key.
     */
    private Integer slotId;
    /**
     * Taken from the cached key's virtual key version; left at 0 when that version is null.
     */
    private long ecuMessageVersion;
    /**
     * Part of the lookup together with the id: VirtualKeyStore.getVirtualKey takes the id and this
     * flag to pick one stored key.
     */
    private boolean flagClientDevicePublicKeyOnline;
    private String clientDeviceActionsAllowed;
    /**
     * Primitive, so it reads 0 until set; it is copied as is from the cached key.
     */
    private int clientDeviceNumberOfActionsAllowed;
    private String signatureMiddleware;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public DateTime getIntervalStartDate() {
        return intervalStartDate;
    }

    public void setIntervalStartDate(DateTime intervalStartDate) {
        this.intervalStartDate = intervalStartDate;
    }

    public DateTime getIntervalEndDate() {
        return intervalEndDate;
    }

    public void setIntervalEndDate(DateTime intervalEndDate) {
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

    public ModuleType getSharedDeviceModuleType() {
        return sharedDeviceModuleType;
    }

    public void setSharedDeviceModuleType(ModuleType sharedDeviceModuleType) {
        this.sharedDeviceModuleType = sharedDeviceModuleType;
    }

    public Integer getSlotId() {
        return slotId;
    }

    public void setSlotId(Integer slotId) {
        this.slotId = slotId;
    }

    public long getEcuMessageVersion() {
        return ecuMessageVersion;
    }

    public void setEcuMessageVersion(long ecuMessageVersion) {
        this.ecuMessageVersion = ecuMessageVersion;
    }

    public boolean isFlagClientDevicePublicKeyOnline() {
        return flagClientDevicePublicKeyOnline;
    }

    public void setFlagClientDevicePublicKeyOnline(boolean flagClientDevicePublicKeyOnline) {
        this.flagClientDevicePublicKeyOnline = flagClientDevicePublicKeyOnline;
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

    public void setSignatureMiddleware(String signatureMiddleware) {
        this.signatureMiddleware = signatureMiddleware;
    }
}
