/*
 * Copies a backend virtual key into a VirtualKey entity one field at a time, turning the two Joda
 * interval dates into epoch milliseconds on the way. A null key maps to null. Every other field is
 * passed on as the backend sent it. Like the other mappers in this package it keeps no state, so
 * its Parcelable part stores nothing.
 */
package com.solraria.kaas.core.repository.net.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.solraria.kaas.core.repository.entity.VirtualKey;
import com.solraria.kaas.core.repository.net.pojo.VirtualKeyJson;

import javax.inject.Inject;

/**
 * Maps the backend's virtual keys to entities.
 */
public final class VirtualKeyMapper implements Parcelable {

    @Inject
    public VirtualKeyMapper() {
    }

    /**
     * @return the entity, or null for a missing key
     */
    public static VirtualKey toVirtualKey(VirtualKeyJson json) {
        if (json == null) {
            return null;
        }
        VirtualKey virtualKey = new VirtualKey();
        virtualKey.setId(json.getId());
        virtualKey.setSerialNumber(json.getSerialNumber());
        // Both interval dates must be present: a key whose start or end date is null throws
        // NullPointerException here instead of mapping to null. getMillis gives milliseconds since
        // the epoch, so a start 1,000 seconds after the epoch is stored as 1,000,000.
        virtualKey.setIntervalStartDate(json.getIntervalStartDate().getMillis());
        virtualKey.setIntervalEndDate(json.getIntervalEndDate().getMillis());
        virtualKey.setSharedDeviceId(json.getSharedDeviceId());
        virtualKey.setBluetoothName(json.getBluetoothName());
        virtualKey.setSharedDevicePublicKey(json.getSharedDevicePublicKey());
        virtualKey.setSharedDeviceModuleType(json.getSharedDeviceModuleType());
        virtualKey.setSlotId(json.getSlotId());
        virtualKey.setEcuMessageVersion(json.getEcuMessageVersion());
        // The JSON class holds the flag and the action count as primitives, so a value the backend
        // leaves out arrives as false or 0.
        virtualKey.setFlagClientDevicePublicKeyOnline(json.isFlagClientDevicePublicKeyOnline());
        virtualKey.setClientDeviceActionsAllowed(json.getClientDeviceActionsAllowed());
        virtualKey.setClientDeviceNumberOfActionsAllowed(json.getClientDeviceNumberOfActionsAllowed());
        virtualKey.setSignatureMiddleware(json.getSignatureMiddleware());
        return virtualKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<VirtualKeyMapper> CREATOR = new Creator<VirtualKeyMapper>() {
        @Override
        public VirtualKeyMapper createFromParcel(Parcel in) {
            return new VirtualKeyMapper();
        }

        @Override
        public VirtualKeyMapper[] newArray(int size) {
            return new VirtualKeyMapper[size];
        }
    };
}
