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
public interface VirtualKeyDataStore {

    /** Deletes every stored key. */
    void evictAll();

    /** The keys, again on each change of the stored ones. */
    Flowable<List<VirtualKey>> getVirtualKeys();

    /** The keys of that id. */
    Single<List<VirtualKey>> getVirtualKeys(String virtualKeyId);

    Single<List<VirtualKey>> fetchVirtualKeys();

    /** The key of that id for the online (or offline) client key. */
    Single<VirtualKey> getVirtualKey(String virtualKeyId, boolean flagClientDevicePublicKeyOnline);

    Single<VirtualKey> createVirtualKey(CreateVirtualKeyJsonRequest request);

    Single<VirtualKey> updateVirtualKey(UpdateVirtualKeyJsonRequest request);

    Single<RevokeVirtualKeyJsonResponse> revokeVirtualKey(RevokeVirtualKeyJsonRequest request);

    /** Saves the keys. */
    Single<List<VirtualKey>> saveVirtualKeys(List<VirtualKey> virtualKeys);
}
