package com.solraria.kaas.core.repository.data.a;

import com.solraria.kaas.core.repository.entity.EcuMessage;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

/**
 * Where ECU messages come from.
 */
public interface EcuMessageDataStore {

    void evictAll();

    Flowable<List<EcuMessage>> getAllEcuMessages();

    /** The messages of that shared device, fetched, merged into the cache, then again on each change. */
    Flowable<List<EcuMessage>> getEcuMessages(String sharedDeviceId);

    /** The messages of those shared devices, fetched and merged into the cache. */
    Single<List<EcuMessage>> getEcuMessages(List<String> sharedDeviceIds);
}
