package com.solraria.kaas.core.repository.cache;

import com.solraria.kaas.core.repository.entity.EcuCommand;

import io.reactivex.Single;

import java.util.List;

/**
 * The cache of the ECU commands waiting to reach the backend.
 */
public interface EcuCommandStore {

    /** Deletes every command. */
    void evictAll();

    void putEcuCommands(EcuCommand... ecuCommands);

    /** Every stored command. */
    Single<List<EcuCommand>> getEcuCommands();

    /** Deletes the commands. */
    void deleteEcuCommands(EcuCommand... ecuCommands);
}
