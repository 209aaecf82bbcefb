/*
 * An immutable record of one key: every field is final and set only by the constructor, and joda
 * DateTime values cannot change, so a key never changes once built. The constructor stores its
 * arguments without checks, so the strings and dates may be null. toString prints the two interval
 * dates joined by a slash.
 */
package com.solraria.kaas.library.external;

import org.joda.time.DateTime;

/**
 * A virtual key the phone holds for a vehicle.
 */
public final class VirtualKey {

    private final String id;
    private final long serialNumber;
    /**
     * Start and end of the key's interval; the class does not check that the start comes before
     * the end.
     */
    private final DateTime intervalStartDate;
    private final DateTime intervalEndDate;
    private final String sharedDeviceId;
    private final String bluetoothName;
    /**
     * Stored as a string next to a separate count, and the class derives neither one from the
     * other.
     */
    private final String actionsAllowed;
    private final int numberOfActionsAllowed;
    private final boolean online;

    public VirtualKey(String id, long serialNumber, DateTime intervalStartDate, DateTime intervalEndDate,
                      String sharedDeviceId, String bluetoothName, String actionsAllowed,
                      int numberOfActionsAllowed, boolean online) {
        this.id = id;
        this.serialNumber = serialNumber;
        this.intervalStartDate = intervalStartDate;
        this.intervalEndDate = intervalEndDate;
        this.sharedDeviceId = sharedDeviceId;
        this.bluetoothName = bluetoothName;
        this.actionsAllowed = actionsAllowed;
        this.numberOfActionsAllowed = numberOfActionsAllowed;
        this.online = online;
    }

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

    public String getActionsAllowed() {
        return actionsAllowed;
    }

    public int getNumberOfActionsAllowed() {
        return numberOfActionsAllowed;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public String toString() {
        // Prints the interval as start/end, for example null/null when neither date was given.
        return "VirtualKey{id='" + id + "', serialNumber=" + serialNumber + ", interval=" + intervalStartDate + "/"
                + intervalEndDate + ", sharedDeviceId='" + sharedDeviceId + "', bluetoothName='" + bluetoothName
                + "', actionsAllowed='" + actionsAllowed + "', numberOfActionsAllowed=" + numberOfActionsAllowed
                + ", online=" + online + '}';
    }
}
