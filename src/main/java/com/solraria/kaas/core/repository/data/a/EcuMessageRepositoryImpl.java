/*
 * Keeps the local ECU message store in step with the remote API. A read fetches the remote list
 * and a snapshot of the cache, deletes cached messages whose id no remote message has, and stores
 * the remote list. The single-serial read then switches to the live cache flowable, shared among
 * subscribers; the list read returns the remote list once. Clearing the store and reading all
 * messages are not supported here and always throw.
 */
package com.solraria.kaas.core.repository.data.a;

import com.solraria.kaas.core.repository.entity.EcuMessage;
import com.solraria.kaas.core.repository.net.RestApi;
import com.jakewharton.rx.ReplayingShare;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the {@link EcuMessageDataStore}
 *
 */
public final class EcuMessageRepositoryImpl implements EcuMessageDataStore {

    private final RestApi restApi;
    private final com.solraria.kaas.core.repository.cache.EcuMessageStore cache;

    public EcuMessageRepositoryImpl(RestApi restApi, com.solraria.kaas.core.repository.cache.EcuMessageStore cache) {
        this.restApi = restApi;
        this.cache = cache;
    }

    @Override
    public final void evictAll() {
        // Always throws when called, so callers must not route a full clear through this store.
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Flowable<List<EcuMessage>> getAllEcuMessages() {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Flowable<List<EcuMessage>> getEcuMessages(String serialNumber) {
        Single<List<EcuMessage>> remoteSingle = restApi.getEcuMessages(serialNumber);
        // firstOrError takes only the first cached emission, so the merge works on a snapshot. It
        // signals an error if the cache stream completes without emitting.
        Single<List<EcuMessage>> cacheSingle = cache.getEcuMessages(serialNumber).firstOrError();

        return Single.zip(remoteSingle, cacheSingle,
                (remote, local) -> {
                    // This collects cached messages whose getId() value matches no
                    // remote message by ==. Each one is compared against the whole remote list.
                    List<EcuMessage> newEcuMessages = new ArrayList<>();
                    boolean isExisting;
                    for (EcuMessage localEcuMessage : local) {
                        isExisting = false;
                        for (EcuMessage remoteEcuMessage : remote) {
                            if (remoteEcuMessage.getId() == localEcuMessage.getId()) {
                                isExisting = true;
                                break;
                            }
                        }
                        if (!isExisting) {
                            newEcuMessages.add(localEcuMessage);
                        }
                    }
                    if (!newEcuMessages.isEmpty()) {
                        // cache.deleteEcuMessages is called only when at least one unmatched
                        // cached message exists.
                        cache.deleteEcuMessages(newEcuMessages);
                    }

                    if (remote != null) {
                        cache.putEcuMessages(remote);
                    }

                    return remote;
                })
                .toFlowable()
                .flatMap(ecuMessages -> cache.getEcuMessages(serialNumber))
                .compose(ReplayingShare.instance());
    }

    @Override
    public final Single<List<EcuMessage>> getEcuMessages(List<String> serialNumbers) {
        Single<List<EcuMessage>> remoteSingle = restApi.getEcuMessages(serialNumbers);
        // The snapshot holds every cached message, not only those of the requested serial numbers.
        // For example, with cached id 1 for serial A and id 2 for serial B, a request for A that
        // returns id 1 deletes id 2.
        Single<List<EcuMessage>> cacheSingle = cache.getAllEcuMessages().firstOrError();

        return Single.zip(remoteSingle, cacheSingle,
                (remote, local) -> {
                    List<EcuMessage> newEcuMessages = new ArrayList<>();
                    boolean isExisting;
                    for (EcuMessage localEcuMessage : local) {
                        isExisting = false;
                        for (EcuMessage remoteEcuMessage : remote) {
                            if (remoteEcuMessage.getId() == localEcuMessage.getId()) {
                                isExisting = true;
                                break;
                            }
                        }
                        if (!isExisting) {
                            newEcuMessages.add(localEcuMessage);
                        }
                    }
                    if (!newEcuMessages.isEmpty()) {
                        cache.deleteEcuMessages(newEcuMessages);
                    }

                    if (remote != null) {
                        cache.putEcuMessages(remote);
                    }

                    // Unlike the single-serial read, the remote list itself is the result and the
                    // cache is not read back.
                    return remote;
                });
    }
}
