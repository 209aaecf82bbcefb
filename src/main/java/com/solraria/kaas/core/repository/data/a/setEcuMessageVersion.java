package com.solraria.kaas.core.repository.data.a;

import com.solraria.kaas.core.repository.entity.VirtualKey;
import com.solraria.kaas.core.repository.net.request.CreateVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.request.RevokeVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.request.UpdateVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.response.RevokeVirtualKeyJsonResponse;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

/**
 * Where virtual keys come from: the backend (with the cache behind it) or the cache alone.
 */
public interface setEcuMessageVersion {

    /** Deletes every stored key. */
    void setSharedDeviceId();

    /** The keys, again on each change of the stored ones. */
    Flowable<List<VirtualKey>> getSharedDeviceId();

    /** The keys of that id. */
    Single<List<VirtualKey>> getSharedDeviceId(String virtualKeyId);

    Single<List<VirtualKey>> setEncodedCommand();

    /** The key of that id for the online (or offline) client key. */
    Single<VirtualKey> EcuCommandPrivate(String virtualKeyId, boolean flagClientDevicePublicKeyOnline);

    Single<VirtualKey> EcuCommandPrivate(CreateVirtualKeyJsonRequest request);

    Single<VirtualKey> getSharedDeviceId(UpdateVirtualKeyJsonRequest request);

    Single<RevokeVirtualKeyJsonResponse> EcuCommandPrivate(RevokeVirtualKeyJsonRequest request);

    /** Saves the keys. */
    Single<List<VirtualKey>> getEncodedCommand(List<VirtualKey> virtualKeys);
}
