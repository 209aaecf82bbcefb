package com.solraria.kaas.core.repository.data.a;

import com.solraria.kaas.core.repository.cache.VirtualKeyStore;

/**
 * Makes the cache-only virtual key store for repositories outside this package.
 */
public final class VirtualKeyDataStoreFactory {

    private VirtualKeyDataStoreFactory() {
    }

    public static VirtualKeyDataStore createCacheStore(VirtualKeyStore cache) {
        return new VirtualKeyCacheAdapter(cache);
    }
}
