/*
 * Keeps virtual keys in the local store in step with the remote API. Both reads fetch the remote
 * list and a snapshot of the cache, and work out which cached keys to drop with
 * getDeletedVirtualKeys. They pass those keys and the remote list to replaceVirtualKeys, then read
 * the keys back from the cache. Create and update store the key returned by the API; revoke finds
 * the stored keys by the request's id and deletes them. The other operations always throw
 * UnsupportedOperationException.
 */
package com.solraria.kaas.core.repository.data.a;

import com.solraria.kaas.core.repository.entity.VirtualKey;
import com.solraria.kaas.core.repository.net.RestApi;
import com.solraria.kaas.core.repository.net.request.CreateVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.request.RevokeVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.request.UpdateVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.response.RevokeVirtualKeyJsonResponse;
import com.jakewharton.rx.ReplayingShare;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the {@link VirtualKeyDataStore}
 *
 */
public final class VirtualKeyRepositoryImpl implements VirtualKeyDataStore {

    private final RestApi restApi;
    private final com.solraria.kaas.core.repository.cache.VirtualKeyStore cache;

    public VirtualKeyRepositoryImpl(RestApi restApi, com.solraria.kaas.core.repository.cache.VirtualKeyStore cache) {
        this.restApi = restApi;
        this.cache = cache;
    }

    /**
     * This returns the existing keys that have no counterpart in newKeys. A counterpart has
     * getId() values equal by equals() and isFlagClientDevicePublicKeyOnline() values equal by ==. An
     * empty newKeys returns every existing key. The nested loops cost existing times new
     * comparisons.
     */
    private static List<VirtualKey> getDeletedVirtualKeys(List<VirtualKey> newKeys,
                                                                     List<VirtualKey> existingKeys) {
        List<VirtualKey> deletedKeys = new ArrayList<>();
        boolean isDeletedKey;
        for (VirtualKey existingKey : existingKeys) {
            isDeletedKey = true;
            for (VirtualKey newKey : newKeys) {
                // newKey.getId() is dereferenced here, so a null value throws
                // NullPointerException.
                if (newKey.getId().equals(existingKey.getId()) &&
                        newKey.isFlagClientDevicePublicKeyOnline() == existingKey.isFlagClientDevicePublicKeyOnline()) {
                    isDeletedKey = false;
                    break;
                }
            }
            // A key still present remotely but with a changed online flag also counts as deleted.
            // For example, existing {id "a", online true} against new {id "a", online false} puts
            // "a" in the result while it is also in newKeys.
            if (isDeletedKey) {
                deletedKeys.add(existingKey);
            }
        }
        return deletedKeys;
    }

    @Override
    public final void evictAll() {
        // Always throws when called; this repository offers no full clear.
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Flowable<List<VirtualKey>> getVirtualKeys() {
        Single<List<VirtualKey>> remoteSingle = restApi.getVirtualKeys();
        // firstOrError takes one snapshot of the cache. It signals an error if the cache stream
        // completes without emitting.
        Single<List<VirtualKey>> localSingle = cache.getVirtualKeys().firstOrError();

        return Single.zip(remoteSingle, localSingle,
                (remote, local) -> {
                    List<VirtualKey> deletedVirtualKeys = getDeletedVirtualKeys(remote, local);

                    // The deleted set is worked out from the snapshot before the store is changed,
                    // and both lists go to the store in one call.
                    cache.replaceVirtualKeys(deletedVirtualKeys, remote);

                    return remote;
                })
                .toFlowable()
                .flatMap(virtualKeys -> cache.getVirtualKeys())
                .compose(ReplayingShare.instance());
    }

    @Override
    public final Single<List<VirtualKey>> getVirtualKeys(String sharedDeviceId) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Single<VirtualKey> getVirtualKey(String serialNumber, boolean reload) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Single<List<VirtualKey>> saveVirtualKeys(List<VirtualKey> virtualKeys) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Single<List<VirtualKey>> fetchVirtualKeys() {
        Single<List<VirtualKey>> remoteSingle = restApi.getVirtualKeys();
        Single<List<VirtualKey>> cacheSingle = cache.getVirtualKeys().firstOrError();

        return Single.zip(remoteSingle, cacheSingle,
                (remote, local) -> {
                    List<VirtualKey> deletedVirtualKeys = getDeletedVirtualKeys(remote, local);
                    cache.replaceVirtualKeys(deletedVirtualKeys, remote);

                    return remote;
                })
                .flatMap(virtualKeys -> cache.getVirtualKeys().firstOrError());
    }

    @Override
    public final Single<VirtualKey> createVirtualKey(CreateVirtualKeyJsonRequest request) {
        return restApi.createVirtualKey(request)
                .doOnSuccess(cache::putVirtualKey);
    }

    @Override
    public final Single<VirtualKey> updateVirtualKey(UpdateVirtualKeyJsonRequest request) {
        return restApi.updateVirtualKey(request)
                .doOnSuccess(cache::putVirtualKey);
    }

    @Override
    public final Single<RevokeVirtualKeyJsonResponse> revokeVirtualKey(RevokeVirtualKeyJsonRequest request) {
        return restApi.revokeVirtualKey(request)
                .flatMap(response -> cache.getVirtualKeys(request.getId())
                        .doOnSuccess(cache::deleteVirtualKeys)
                        .map(key -> response));
    }
}
