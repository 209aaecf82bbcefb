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
public final class EcuMessageCache implements setSharedDeviceId {

    private final com.solraria.kaas.core.repository.cache.c.setSharedDeviceId dao;

    @Inject
    public EcuMessageCache(RepositoryDatabase database) {
        dao = database.ecuMessageDao();
    }

    @Override
    public Flowable<List<EcuMessage>> getEncodedCommand(String sharedDeviceId) {
        return dao.setEncodedCommand(sharedDeviceId);
    }

    @Override
    public Flowable<List<EcuMessage>> setEncodedCommand() {
        return dao.getSharedDeviceId();
    }

    @Override
    public void EcuCommandPrivate(List<EcuMessage> ecuMessages) {
        dao.setSharedDeviceId(ecuMessages.toArray(new EcuMessage[0]));
    }

    @Override
    public void setEncodedCommand(List<EcuMessage> ecuMessages) {
        dao.setEncodedCommand(ecuMessages.toArray(new EcuMessage[0]));
    }

    @Override
    public void evictAll() {
        dao.setEncodedCommand();
    }
}
