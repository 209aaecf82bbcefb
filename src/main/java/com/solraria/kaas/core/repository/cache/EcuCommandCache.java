/*
 * Implements EcuCommandStore over the Room DAO of the repository database; writes and deletes run
 * at once on the calling thread, while reads are deferred into a Single.
 */
package com.solraria.kaas.core.repository.cache;

import com.solraria.kaas.core.repository.cache.c.EcuCommandRecordDao;
import com.solraria.kaas.core.repository.cache.database.RepositoryDatabase;
import com.solraria.kaas.core.repository.entity.EcuCommand;

import io.reactivex.Single;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * ECU commands stored in the repository database until the backend has them.
 */
@Singleton
public final class EcuCommandCache implements EcuCommandStore {

    private final EcuCommandRecordDao dao;

    @Inject
    public EcuCommandCache(RepositoryDatabase database) {
        dao = database.ecuCommandDao();
    }

    @Override
    public void evictAll() {
        dao.deleteAll();
    }

    @Override
    public void putEcuCommands(EcuCommand... ecuCommands) {
        dao.insert(ecuCommands);
    }

    @Override
    public Single<List<EcuCommand>> getEcuCommands() {
        // fromCallable runs the query anew on each subscription, on the subscribing thread, and
        // emits a fresh list every time.
        return Single.fromCallable(dao::getAll);
    }

    @Override
    public void deleteEcuCommands(EcuCommand... ecuCommands) {
        dao.delete(ecuCommands);
    }
}
