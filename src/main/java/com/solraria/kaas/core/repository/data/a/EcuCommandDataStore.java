package com.solraria.kaas.core.repository.data.a;

import com.solraria.kaas.core.EcuCommandPrivate;

import io.reactivex.Single;

import java.util.List;

/**
 * Where ECU commands go.
 */
public interface EcuCommandDataStore {

    /** Deletes every pending command. */
    void evictAll();

    /** Stores the commands, then sends every pending one to the backend. */
    Single<Boolean> sendEcuCommands(List<EcuCommandPrivate> ecuCommands);
}
