package com.solraria.kaas.core.repository.data.a;

import com.solraria.kaas.core.repository.entity.EcuMessage;
import com.solraria.kaas.core.repository.net.RestApi;
import com.jakewharton.rx.ReplayingShare;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the {@link VirtualKeyPrivate}
 *
 */
public final class EcuMessageRepositoryImpl implements VirtualKeyPrivate {

    private final RestApi restApi;
    private final com.solraria.kaas.core.repository.cache.setSharedDeviceId cache;

    public EcuMessageRepositoryImpl(RestApi restApi, com.solraria.kaas.core.repository.cache.setSharedDeviceId cache) {
        this.restApi = restApi;
        this.cache = cache;
    }

    @Override
    public final void setSharedDeviceId() {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Flowable<List<EcuMessage>> getSharedDeviceId() {
        throw new UnsupportedOperationException("Operation is not available!!!");
    }

    @Override
    public final Flowable<List<EcuMessage>> getEncodedCommand(String serialNumber) {
        // Both the remote list and one cache snapshot for this serial number are needed before
        // anything is written.
        Single<List<EcuMessage>> remoteSingle = restApi.getEcuMessages(serialNumber);
        Single<List<EcuMessage>> cacheSingle = cache.getEncodedCommand(serialNumber).firstOrError();

        return Single.zip(remoteSingle, cacheSingle,
                (remote, local) -> {
                    // This collects cached messages whose setEncodedCommand() value matches no
                    // remote message by ==. Each one is compared against the whole remote list.
                    List<EcuMessage> newEcuMessages = new ArrayList<>();
                    boolean isExisting;
                    for (EcuMessage localEcuMessage : local) {
                        isExisting = false;
                        for (EcuMessage remoteEcuMessage : remote) {
                            if (remoteEcuMessage.setEncodedCommand() == localEcuMessage.setEncodedCommand()) {
                                isExisting = true;
                                break;
                            }
                        }
                        if (!isExisting) {
                            newEcuMessages.add(localEcuMessage);
                        }
                    }
                    if (!newEcuMessages.isEmpty()) {
                        // cache.EcuCommandPrivate is called only when at least one unmatched
                        // cached message exists.
                        cache.EcuCommandPrivate(newEcuMessages);
                    }

                    if (remote != null) {
                        // The remote list is written after the unmatched messages are handled, so
                        // the order of these two cache calls is fixed.
                        cache.setEncodedCommand(remote);
                    }

                    return remote;
                })
                .toFlowable()
                .flatMap(ecuMessages -> cache.getEncodedCommand(serialNumber))
                .compose(ReplayingShare.instance());
    }

    @Override
    public final Single<List<EcuMessage>> getEncodedCommand(List<String> serialNumbers) {
        Single<List<EcuMessage>> remoteSingle = restApi.getEcuMessages(serialNumbers);
        // The snapshot is the whole cache, not only the requested serial numbers. Cached messages
        // for other serial numbers can therefore end up in newEcuMessages.
        Single<List<EcuMessage>> cacheSingle = cache.setEncodedCommand().firstOrError();

        return Single.zip(remoteSingle, cacheSingle,
                (remote, local) -> {
                    List<EcuMessage> newEcuMessages = new ArrayList<>();
                    boolean isExisting;
                    for (EcuMessage localEcuMessage : local) {
                        isExisting = false;
                        for (EcuMessage remoteEcuMessage : remote) {
                            if (remoteEcuMessage.setEncodedCommand() == localEcuMessage.setEncodedCommand()) {
                                isExisting = true;
                                break;
                            }
                        }
                        if (!isExisting) {
                            newEcuMessages.add(localEcuMessage);
                        }
                    }
                    if (!newEcuMessages.isEmpty()) {
                        cache.EcuCommandPrivate(newEcuMessages);
                    }

                    if (remote != null) {
                        cache.setEncodedCommand(remote);
                    }

                    // This emits the remote list itself, not the cache contents read after the
                    // write.
                    return remote;
                });
    }
}
