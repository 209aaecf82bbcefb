/*
 * Sends ECU commands to the remote API, using the local command store as an outbox. New commands
 * are mapped and stored first, then the whole stored set is read back and sent as one request, and
 * those commands are deleted from the store once the request succeeds. If the batch fails with
 * ApiException, each stored command is resent alone, any that fails again is deleted, and the
 * store is then emptied. Any other error ends the chain and leaves the commands stored for the
 * next call.
 */
package com.solraria.kaas.core.repository.data.a;

import com.solraria.kaas.core.EcuCommandPrivate;
import com.solraria.kaas.core.repository.entity.EcuCommand;
import com.solraria.kaas.core.repository.exception.ApiException;
import com.solraria.kaas.core.repository.mapper.EcuCommandPrivateDataMapper;
import com.solraria.kaas.core.repository.net.RestApi;
import com.solraria.kaas.core.repository.net.request.EcuCommandJsonRequest;
import timber.log.Timber;

import io.reactivex.Single;

import java.util.Arrays;
import java.util.List;

/**
 * Implementation of the {@link EcuCommandDataStore}
 *
 */
public final class EcuCommandRepositoryImpl implements EcuCommandDataStore {

    private final RestApi restApi;
    private final com.solraria.kaas.core.repository.cache.EcuCommandStore cache;
    private final EcuCommandPrivateDataMapper mapper;

    public EcuCommandRepositoryImpl(RestApi restApi, com.solraria.kaas.core.repository.cache.EcuCommandStore cache,
                                    EcuCommandPrivateDataMapper mapper) {
        this.restApi = restApi;
        this.cache = cache;
        this.mapper = mapper;
    }

    @Override
    public final void evictAll() {
        cache.evictAll();
    }

    @Override
    public final Single<Boolean> sendEcuCommands(List<EcuCommandPrivate> bulk) {
        // Nothing runs until subscription, and each subscription maps, stores and sends again.
        return Single.just(bulk)
                .map(mapper::transform)
                .flatMap(list -> {
                    // Storing before reading back makes the batch include commands left over from
                    // earlier failed sends, not only this bulk.
                    cache.putEcuCommands(list.toArray(new EcuCommand[list.size()]));
                    return cache.getEcuCommands();
                })
                .flatMap(ecuCommands -> {
                    // With an empty store, even after storing an empty bulk, the result is false
                    // and no network request is made.
                    if (ecuCommands.isEmpty()) {
                        return Single.just(false);
                    }

                    return Single.just(ecuCommands)
                            .map(ecuCommandPrivates -> new EcuCommandJsonRequest.Builder(ecuCommands).build())
                            .flatMap(restApi::sendEcuCommands)
                            .doOnSuccess(response -> {
                                // After a successful send, every command of the request, earlier
                                // cached ones included, is passed to cache.deleteEcuCommands.
                                cache.deleteEcuCommands(ecuCommands.toArray(new EcuCommand[ecuCommands.size()]));
                            })
                            .onErrorResumeNext(throwable -> {
                                // Errors other than ApiException, such as transport failures, pass
                                // through unchanged, and the stored commands are kept.
                                if (!(throwable instanceof ApiException)) {
                                    return Single.error(throwable);
                                }
                                Timber.w("Some ECU command messages are wrong, cleaning them...");

                                // Reads the store again and sends each command in its own request.
                                // concatMap keeps the stored order and waits for each send before
                                // starting the next.
                                return cache.getEcuCommands()
                                        .doOnSuccess(list -> Timber.v("Got %d ECU commands to send", list.size()))
                                        .flattenAsObservable(list -> list)
                                        .concatMap(ecuCommand -> restApi.sendEcuCommands(new EcuCommandJsonRequest.Builder(Arrays.asList(ecuCommand)).build())
                                                .toObservable()
                                                .onErrorResumeNext(throwable1 -> {
                                                    Timber.w("Got Error for current ECU command: %s", throwable1.getLocalizedMessage());

                                                    // A command rejected on its own is deleted, and its
                                                    // error becomes true so the remaining commands are
                                                    // still sent.
                                                    cache.deleteEcuCommands(ecuCommand);
                                                    return Single.just(true).toObservable();
                                                }))
                                        .toList()
                                        .doOnSuccess(list -> cache.evictAll())
                                        .map(list -> true);
                            });
                });
    }
}
