package com.solraria.kaas.core.repository;

import com.solraria.kaas.core.EcuCommandPrivate;
import com.solraria.kaas.core.repository.cache.EcuCommandCache;
import com.solraria.kaas.core.repository.data.a.EcuCommandRepositoryImpl;
import com.solraria.kaas.core.repository.data.a.EcuCommandDataStore;
import com.solraria.kaas.core.repository.mapper.EcuCommandPrivateDataMapper;
import com.solraria.kaas.core.repository.net.RestApi;

import io.reactivex.Single;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The ECU commands the vehicles produce, on their way to the backend.
 */
@Singleton
public final class EcuCommandRepository {

    private final EcuCommandDataStore repository;

    @Inject
    public EcuCommandRepository(RestApi restApi, EcuCommandCache cache, EcuCommandPrivateDataMapper mapper) {
        repository = new EcuCommandRepositoryImpl(restApi, cache, mapper);
    }

    /** Stores the commands and sends every pending one; false when nothing was pending. */
    public Single<Boolean> sendEcuCommands(List<EcuCommandPrivate> ecuCommands) {
        return repository.sendEcuCommands(ecuCommands);
    }

    /** Deletes every pending command. */
    public void evictAll() {
        repository.evictAll();
    }
}
