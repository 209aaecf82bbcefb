/*
 * Holds one virtual key as parsed from the backend's JSON, with a read-only getter for each field.
 * There are no setters, so the values come only from deserialization. VirtualKeyMapper reads every
 * getter to build the entity.
 */
package com.solraria.kaas.core.repository.net.pojo;

import org.joda.time.DateTime;

/**
 * A virtual key as the backend sends it; dates travel as epoch seconds.
 */
public final class VirtualKeyJson {

    private String id;
    private long serialNumber;
    /**
     * Joda DateTime values. The mapper calls getMillis on both, so each one must be present for
     * the key to map.
     */
    private DateTime intervalStartDate;
    private DateTime intervalEndDate;
    private String sharedDeviceId;
    private String bluetoothName;
    private String sharedDevicePublicKey;
    private String sharedDeviceModuleType;
    /**
     * Boxed, so a missing value stays null instead of becoming 0.
     */
    private Integer slotId;
    private Integer ecuMessageVersion;
    /**
     * Primitive fields: a value the backend leaves out reads as false or 0 and can't be told apart
     * from one that was sent.
     */
    private boolean flagClientDevicePublicKeyOnline;
    private String clientDeviceActionsAllowed;
    private int clientDeviceNumberOfActionsAllowed;
    private String signatureMiddleware;

    public String getId() {
        return id;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public DateTime getIntervalStartDate() {
        return intervalStartDate;
    }

    public DateTime getIntervalEndDate() {
        return intervalEndDate;
    }

    public String getSharedDeviceId() {
        return sharedDeviceId;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getSharedDevicePublicKey() {
        return sharedDevicePublicKey;
    }

    public String getSharedDeviceModuleType() {
        return sharedDeviceModuleType;
    }

    public Integer getSlotId() {
        return slotId;
    }

    public Integer getEcuMessageVersion() {
        return ecuMessageVersion;
    }

    public boolean isFlagClientDevicePublicKeyOnline() {
        return flagClientDevicePublicKeyOnline;
    }

    public String getClientDeviceActionsAllowed() {
        return clientDeviceActionsAllowed;
    }

    public int getClientDeviceNumberOfActionsAllowed() {
        return clientDeviceNumberOfActionsAllowed;
    }

    public String getSignatureMiddleware() {
        return signatureMiddleware;
    }
}
