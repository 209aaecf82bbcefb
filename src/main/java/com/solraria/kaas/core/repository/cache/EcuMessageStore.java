package com.solraria.kaas.core.repository.cache;

import com.solraria.kaas.core.repository.entity.EcuMessage;

import io.reactivex.Flowable;

import java.util.List;

/**
 * The cache of the ECU messages.
 */
public interface EcuMessageStore {

    /** The messages of that shared device, again on each change. */
    Flowable<List<EcuMessage>> getEcuMessages(String sharedDeviceId);

    /** Every message, again on each change. */
    Flowable<List<EcuMessage>> getAllEcuMessages();

    /** Deletes the messages. */
    void deleteEcuMessages(List<EcuMessage> ecuMessages);

    /** Stores (inserts or replaces) the messages. */
    void putEcuMessages(List<EcuMessage> ecuMessages);

    void evictAll();
}
