/*
 * Answers virtual key requests from the local store alone. Reads and saving delegate to the store,
 * and the operations that would reach the network (fetch, create, update, revoke) throw
 * UnsupportedOperationException. The class is package-private.
 */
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
 * VirtualKeyRepository which makes only call to cache
 *
 */
final class VirtualKeyCacheAdapter implements VirtualKeyDataStore {

    private final com.solraria.kaas.core.repository.cache.VirtualKeyStore cache;

    VirtualKeyCacheAdapter(com.solraria.kaas.core.repository.cache.VirtualKeyStore cache) {
        this.cache = cache;
    }

    @Override
    public final void evictAll() {
        // This delegates directly to cache.evictAll().
        cache.evictAll();
    }

    @Override
    public final Flowable<List<VirtualKey>> getVirtualKeys() {
        return cache.getVirtualKeys();
    }

    @Override
    public final Single<List<VirtualKey>> getVirtualKeys(String showroomSharedDeviceId) {
        // The store's Single is returned as is, with no mapping or error handling added.
        return cache.getVirtualKeys(showroomSharedDeviceId);
    }

    @Override
    public final Single<List<VirtualKey>> fetchVirtualKeys() {
        // The exception is thrown when the method is called, not signalled through a Single, so
        // callers get it before subscribing.
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Single<VirtualKey> getVirtualKey(String serialNumber, boolean loadFromWebservice) {
        // The reload flag is passed to the store unchanged; this class makes no RestApi call
        // itself.
        return cache.getVirtualKey(serialNumber, loadFromWebservice);
    }

    @Override
    public final Single<VirtualKey> createVirtualKey(CreateVirtualKeyJsonRequest request) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Single<VirtualKey> updateVirtualKey(UpdateVirtualKeyJsonRequest request) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Single<RevokeVirtualKeyJsonResponse> revokeVirtualKey(RevokeVirtualKeyJsonRequest request) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Single<List<VirtualKey>> saveVirtualKeys(List<VirtualKey> virtualKeys) {
        // fromCallable delays the write until subscription. Without a subscription nothing is
        // stored, and each subscription writes again. The same list is emitted back.
        return Single.fromCallable(() -> {
            cache.putVirtualKeys(virtualKeys);
            return virtualKeys;
        });
    }
}
