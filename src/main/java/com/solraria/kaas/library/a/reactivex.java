package com.solraria.kaas.library.a;

import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.library.external.VirtualKey;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Maps the SDK's own virtual keys to the public ones.
 */
public final class reactivex {

    @Inject
    public reactivex() {
    }

    public VirtualKey async(VirtualKeyPrivate key) {
        return new VirtualKey(key.getId(), key.getSerialNumber(), key.getIntervalStartDate(),
                key.getIntervalEndDate(), key.getSharedDeviceId(), key.getBluetoothName(),
                key.getClientDeviceActionsAllowed(), key.getClientDeviceNumberOfActionsAllowed(),
                key.isFlagClientDevicePublicKeyOnline());
    }

    public List<VirtualKey> async(List<VirtualKeyPrivate> keys) {
        List<VirtualKey> result = new ArrayList<>(keys.size());
        for (VirtualKeyPrivate key : keys) {
            result.add(async(key));
        }
        return result;
    }
}
