/*
 * Exposes the virtual keys as VirtualKeyPrivate: two data stores share one VirtualKeyCache,
 * cloudStore talking to RestApi and writing into the cache, cacheStore only reading and clearing
 * it. Every key result is mapped through toKeys or toKey, so callers never see the cached
 * VirtualKey entity.
 */
package com.solraria.kaas.core.repository;

import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.core.repository.cache.VirtualKeyCache;
import com.solraria.kaas.core.repository.data.a.VirtualKeyDataStoreFactory;
import com.solraria.kaas.core.repository.data.a.VirtualKeyRepositoryImpl;
import com.solraria.kaas.core.repository.data.a.VirtualKeyDataStore;
import com.solraria.kaas.core.repository.entity.ModuleType;
import com.solraria.kaas.core.repository.entity.VirtualKey;
import com.solraria.kaas.core.repository.net.RestApi;
import com.solraria.kaas.core.repository.net.request.RevokeVirtualKeyJsonRequest;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.joda.time.DateTime;

/**
 * The session's virtual keys: fetched from the backend into the cache, read from the cache.
 */
@Singleton
public final class VirtualKeyRepository {

    /**
     * Backed by RestApi and the cache; used for the fetch and for revocation.
     */
    private final VirtualKeyDataStore cloudStore;
    /**
     * Built by VirtualKeyDataStoreFactory over the same cache; serves the id lookups and evictAll.
     */
    private final VirtualKeyDataStore cacheStore;

    @Inject
    public VirtualKeyRepository(RestApi restApi, VirtualKeyCache cache) {
        cloudStore = new VirtualKeyRepositoryImpl(restApi, cache);
        cacheStore = VirtualKeyDataStoreFactory.createCacheStore(cache);
    }

    /** Fetches the keys, stores them and emits the stored ones, again on each change. */
    public Flowable<List<VirtualKeyPrivate>> getVirtualKeys() {
        return cloudStore.getVirtualKeys().map(VirtualKeyRepository::toKeys);
    }

    /** The stored keys of that id. */
    public Single<List<VirtualKeyPrivate>> getVirtualKey(String id) {
        return cacheStore.getVirtualKeys(id).map(VirtualKeyRepository::toKeys);
    }

    /** The stored key of that id for the online (or offline) client key; VirtualKeyNotFoundException if none. */
    public Single<VirtualKeyPrivate> getVirtualKey(String id, boolean flagClientDevicePublicKeyOnline) {
        return cacheStore.getVirtualKey(id, flagClientDevicePublicKeyOnline).map(VirtualKeyRepository::toKey);
    }

    public Single<RevokeVirtualKeyStatus> revokeVirtualKey(RevokeVirtualKeyJsonRequest request) {
        // Only the response's revoked flag is kept: true becomes SUCCESSFUL, false FAILED; an
        // error from the call passes through the Single without mapping.
        return cloudStore.revokeVirtualKey(request)
                .map(response -> response.isRevoked() ? RevokeVirtualKeyStatus.SUCCESSFUL : RevokeVirtualKeyStatus.FAILED);
    }

    /** Deletes every stored key. */
    public void evictAll() {
        cacheStore.evictAll();
    }

    /**
     * Keeps the input order and size; an empty list gives an empty list.
     */
    private static List<VirtualKeyPrivate> toKeys(List<VirtualKey> virtualKeys) {
        List<VirtualKeyPrivate> keys = new ArrayList<>(virtualKeys.size());
        for (VirtualKey virtualKey : virtualKeys) {
            keys.add(toKey(virtualKey));
        }
        return keys;
    }

    /**
     * Copies field by field into a new VirtualKeyPrivate; nulls in the two guarded fields leave
     * the target's defaults in place.
     */
    private static VirtualKeyPrivate toKey(VirtualKey virtualKey) {
        VirtualKeyPrivate key = new VirtualKeyPrivate();
        key.setId(virtualKey.getId());
        key.setSerialNumber(virtualKey.getSerialNumber());
        // The cached start date is wrapped in a Joda DateTime; the end date below gets the same
        // treatment.
        key.setIntervalStartDate(new DateTime(virtualKey.getIntervalStartDate()));
        key.setIntervalEndDate(new DateTime(virtualKey.getIntervalEndDate()));
        key.setSharedDeviceId(virtualKey.getSharedDeviceId());
        key.setBluetoothName(virtualKey.getBluetoothName());
        key.setSharedDevicePublicKey(virtualKey.getSharedDevicePublicKey());
        if (virtualKey.getSharedDeviceModuleType() != null) {
            // valueOf needs the exact enum constant name and throws IllegalArgumentException for
            // any other, which fails the whole emission.
            key.setSharedDeviceModuleType(ModuleType.valueOf(virtualKey.getSharedDeviceModuleType()));
        }
        key.setSlotId(virtualKey.getSlotId());
        if (virtualKey.getVirtualKeyVersion() != null) {
            // Unboxed here; with no version the key keeps ecuMessageVersion 0.
            key.setEcuMessageVersion(virtualKey.getVirtualKeyVersion());
        }
        key.setFlagClientDevicePublicKeyOnline(virtualKey.isFlagClientDevicePublicKeyOnline());
        key.setClientDeviceActionsAllowed(virtualKey.getClientDeviceActionsAllowed());
        key.setClientDeviceNumberOfActionsAllowed(virtualKey.getClientDeviceNumberOfActionsAllowed());
        key.setSignatureMiddleware(virtualKey.getSignatureMiddleware());
        return key;
    }
}
