/*
 * Converts internal VirtualKeyPrivate records into public VirtualKey objects field by field. The
 * list form applies the single mapping to each element and keeps the input order.
 */
package com.solraria.kaas.library.a;

import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.library.external.VirtualKey;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Maps the SDK's own virtual keys to the public ones.
 */
public final class VirtualKeyMapper {

    @Inject
    public VirtualKeyMapper() {
    }

    /**
     * The nine values are passed by position, so their order must match the VirtualKey
     * constructor; a null key throws NullPointerException.
     */
    public VirtualKey toVirtualKey(VirtualKeyPrivate key) {
        return new VirtualKey(key.getId(), key.getSerialNumber(), key.getIntervalStartDate(),
                key.getIntervalEndDate(), key.getSharedDeviceId(), key.getBluetoothName(),
                key.getClientDeviceActionsAllowed(), key.getClientDeviceNumberOfActionsAllowed(),
                key.isFlagClientDevicePublicKeyOnline());
    }

    public List<VirtualKey> toVirtualKeys(List<VirtualKeyPrivate> keys) {
        // Sized to the input up front; an empty list yields an empty list, and a null list throws.
        List<VirtualKey> result = new ArrayList<>(keys.size());
        for (VirtualKeyPrivate key : keys) {
            result.add(toVirtualKey(key));
        }
        return result;
    }
}
