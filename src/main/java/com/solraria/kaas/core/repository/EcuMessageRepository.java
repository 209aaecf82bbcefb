package com.solraria.kaas.core.repository;

import com.solraria.kaas.core.EcuMessagePrivate;
import com.solraria.kaas.core.repository.cache.EcuMessageCache;
import com.solraria.kaas.core.repository.data.a.EcuMessageRepositoryImpl;
import com.solraria.kaas.core.repository.data.a.EcuMessageDataStore;
import com.solraria.kaas.core.repository.entity.EcuMessage;
import com.solraria.kaas.core.repository.net.RestApi;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The ECU messages of the shared devices: fetched from the backend and merged into the cache.
 */
@Singleton
public final class EcuMessageRepository {

    private final EcuMessageDataStore repository;
    private final EcuMessageCache cache;

    @Inject
    public EcuMessageRepository(RestApi restApi, EcuMessageCache cache) {
        this.repository = new EcuMessageRepositoryImpl(restApi, cache);
        this.cache = cache;
    }

    /** Fetches the messages of those shared devices and merges them into the cache. */
    public Single<List<EcuMessagePrivate>> getEcuMessages(List<String> sharedDeviceIds) {
        return repository.getEcuMessages(sharedDeviceIds).map(EcuMessageRepository::transform);
    }

    /** Fetches the messages of that shared device, merges them, then emits the stored ones on each change. */
    public Flowable<List<EcuMessagePrivate>> getEcuMessages(String sharedDeviceId) {
        return repository.getEcuMessages(sharedDeviceId).map(EcuMessageRepository::transform);
    }

    /** Deletes every stored message. */
    public void evictAll() {
        cache.evictAll();
    }

    private static List<EcuMessagePrivate> transform(List<EcuMessage> ecuMessages) {
        List<EcuMessagePrivate> messages = new ArrayList<>(ecuMessages.size());
        for (EcuMessage ecuMessage : ecuMessages) {
            EcuMessagePrivate message = new EcuMessagePrivate();
            message.setSerialNumber(ecuMessage.getSerialNumber());
            message.setEncodedMessage(ecuMessage.getEncodedMessage());
            messages.add(message);
        }
        return messages;
    }
}
