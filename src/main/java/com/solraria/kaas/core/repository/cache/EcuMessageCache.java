/*
 * Implements EcuMessageStore on the Room DAO: reads return the DAO's Flowables unchanged, and
 * writes convert the list to an array for the DAO's varargs methods.
 */
package com.solraria.kaas.core.repository.cache;

import com.solraria.kaas.core.repository.cache.database.RepositoryDatabase;
import com.solraria.kaas.core.repository.entity.EcuMessage;

import io.reactivex.Flowable;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * ECU messages stored in the repository database.
 */
@Singleton
public final class EcuMessageCache implements EcuMessageStore {

    private final com.solraria.kaas.core.repository.cache.c.EcuMessageDao dao;

    @Inject
    public EcuMessageCache(RepositoryDatabase database) {
        dao = database.ecuMessageDao();
    }

    @Override
    public Flowable<List<EcuMessage>> getEcuMessages(String sharedDeviceId) {
        // Returns the DAO's stream as is; no filtering or mapping happens here.
        return dao.getBySharedDeviceId(sharedDeviceId);
    }

    @Override
    public Flowable<List<EcuMessage>> getAllEcuMessages() {
        return dao.getAll();
    }

    @Override
    public void deleteEcuMessages(List<EcuMessage> ecuMessages) {
        // An empty list becomes a zero-length array; the call still reaches the DAO.
        dao.delete(ecuMessages.toArray(new EcuMessage[0]));
    }

    @Override
    public void putEcuMessages(List<EcuMessage> ecuMessages) {
        dao.insert(ecuMessages.toArray(new EcuMessage[0]));
    }

    @Override
    public void evictAll() {
        dao.deleteAll();
    }
}
