/*
 * Makes a stored virtual key the session's selected key and returns it in its external form.
 * execute() checks the session and takes the id from the request's key object, or else from its id
 * field. It disconnects the current vehicle when that id differs from the stored one, then loads
 * and validates the key from the repository. Finally it stores the key's id in SessionState under
 * SELECTED_VIRTUAL_KEY_ID and converts the key with VirtualKeyMapper.
 */
package com.solraria.kaas.library.e;

import android.text.TextUtils;

import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.core.repository.VirtualKeyRepository;
import com.solraria.kaas.library.exception.SessionClosedException;
import com.solraria.kaas.library.exception.VirtualKeyException;

import io.reactivex.Single;

import javax.inject.Inject;

public class SelectVirtualKey extends ConnectionOperation<com.solraria.kaas.library.external.VirtualKey, com.solraria.kaas.library.external.SelectVirtualKeyRequest> {

    private final com.solraria.kaas.library.c.SessionState sessionState;
    private final VirtualKeyRepository virtualKeyRepository;
    private final com.solraria.kaas.library.a.VirtualKeyMapper virtualKeyMapper;
    private final DisconnectVehicle disconnectVehicle;

    @Inject
    public SelectVirtualKey(com.solraria.kaas.library.d.CallExecutor executor,
                            com.solraria.kaas.library.KAAS$1 kaas,
                            com.solraria.kaas.library.c.SessionState sessionState,
                            com.solraria.kaas.library.a.VirtualKeyMapper virtualKeyMapper,
                            VirtualKeyRepository virtualKeyRepository,
                            DisconnectVehicle disconnectVehicle) {
        super(executor);
        this.sessionState = sessionState;
        this.virtualKeyRepository = virtualKeyRepository;
        this.virtualKeyMapper = virtualKeyMapper;
        this.disconnectVehicle = disconnectVehicle;
    }

    @Override
    protected final Single<com.solraria.kaas.library.external.VirtualKey> execute(com.solraria.kaas.library.external.SelectVirtualKeyRequest selectVirtualKeyRequest) {
        if (!sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            return Single.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first"));
        }

        // "0" is the default when no id is stored, and the disconnect step below treats it as
        // meaning there is no current selection.
        String selectedVkId = sessionState.getString(com.solraria.kaas.library.c.SessionState.Entry.SELECTED_VIRTUAL_KEY_ID, "0");

        String virtualKeyIdSelected;
        // A full VirtualKey in the request takes precedence over a bare id. If both are null, the
        // call fails with IllegalArgumentException before anything else runs.
        if (selectVirtualKeyRequest.getVirtualKey() != null) {
            virtualKeyIdSelected = selectVirtualKeyRequest.getVirtualKey().getId();
        } else if (selectVirtualKeyRequest.getVirtualKeyId() != null) {
            virtualKeyIdSelected = selectVirtualKeyRequest.getVirtualKeyId();
        } else {
            return Single.error(new IllegalArgumentException("No valid VirtualKey or VirtualKeyId provided"));
        }

        // A copy is needed because the lambda below requires an effectively final variable, and
        // virtualKeyIdSelected is assigned in separate branches.
        String finalVirtualKeyIdSelected = virtualKeyIdSelected;
        return Single.just(virtualKeyIdSelected)
                // Switching to another key disconnects the current vehicle; disconnect errors are ignored
                .flatMap(vkId -> {
                    // Example: with "A" stored, a request for "B" disconnects first. A request for
                    // "A", or no stored id ("0"), skips the disconnect and goes straight to the
                    // repository.
                    if(!selectedVkId.equals("0") && !vkId.equals(selectedVkId)) {
                        return disconnectVehicle.execute(null);
                    }
                    else return Single.just(true);
                })
                .onErrorResumeNext(Single.just(true))
                .flatMap(__ -> virtualKeyRepository.getVirtualKey(finalVirtualKeyIdSelected))
                .map(virtualKeys -> {
                    if (virtualKeys.isEmpty()) {
                        throw new VirtualKeyException("The VirtualKey requested does not exists");
                    }
                    VirtualKeyPrivate virtualKey = virtualKeys.get(0);
                    // The operations in this package find devices by a key's Bluetooth name, so a
                    // key missing that name or a shared-device id is rejected here.
                    if (TextUtils.isEmpty(virtualKey.getBluetoothName()) ||
                            TextUtils.isEmpty(virtualKey.getSharedDeviceId())) {
                        throw new VirtualKeyException("VirtualKey not consistent (missing bluetoothName and SharedDeviceId).");
                    }
                    return virtualKey;
                })
                .doOnSuccess(vk -> sessionState.putString(com.solraria.kaas.library.c.SessionState.Entry.SELECTED_VIRTUAL_KEY_ID, vk.getId()))
                .map(virtualKeyMapper::toVirtualKey);
    }

    @Override
    protected final String tag() {
        return SelectVirtualKey.class.getSimpleName();
    }
}
