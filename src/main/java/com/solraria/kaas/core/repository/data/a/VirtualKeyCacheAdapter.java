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
final class VirtualKeyCacheAdapter implements setEcuMessageVersion {

    /**
     * Only cache-backed operations work here. Operations that need the network throw
     * UnsupportedOperationException.
     */
    private final com.solraria.kaas.core.repository.cache.setSerialNumber cache;

    VirtualKeyCacheAdapter(com.solraria.kaas.core.repository.cache.setSerialNumber cache) {
        this.cache = cache;
    }

    @Override
    public final void setSharedDeviceId() {
        // This delegates directly to cache.EcuCommandPrivate().
        cache.EcuCommandPrivate();
    }

    @Override
    public final Flowable<List<VirtualKey>> getSharedDeviceId() {
        return cache.getSharedDeviceId();
    }

    @Override
    public final Single<List<VirtualKey>> getSharedDeviceId(String showroomSharedDeviceId) {
        // The showroom shared device id is passed through to the cache unchanged.
        return cache.setEncodedCommand(showroomSharedDeviceId);
    }

    @Override
    public final Single<List<VirtualKey>> setEncodedCommand() {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Single<VirtualKey> EcuCommandPrivate(String serialNumber, boolean loadFromWebservice) {
        // The loadFromWebservice flag is handed to the cache unchanged. This adapter makes no
        // network call itself.
        return cache.getSharedDeviceId(serialNumber, loadFromWebservice);
    }

    @Override
    public final Single<VirtualKey> EcuCommandPrivate(CreateVirtualKeyJsonRequest request) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Single<VirtualKey> getSharedDeviceId(UpdateVirtualKeyJsonRequest request) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Single<RevokeVirtualKeyJsonResponse> EcuCommandPrivate(RevokeVirtualKeyJsonRequest request) {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Single<List<VirtualKey>> getEncodedCommand(List<VirtualKey> virtualKeys) {
        // fromCallable defers the cache write until subscription. It emits the same list instance
        // it was given, and an exception thrown by the cache becomes onError.
        return Single.fromCallable(() -> {
            cache.getSharedDeviceId(virtualKeys);
            return virtualKeys;
        });
    }
}
