/*
 * Relays ECU commands from the connected device to the backend repository. observe listens for
 * device notifications on the se/get resource family and answers each with a GET request. It turns
 * successful responses into EcuCommandPrivate objects and sends them in ten-second batches through
 * EcuCommandRepository. Only one such pipeline is kept in the subscription field: observe replaces
 * any running one and stop disposes it.
 */
package com.solraria.kaas.library.internal.d;

import android.util.Base64;

import com.solraria.kaas.ble.internal.connection.rabbit.TransferService;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Notification;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Request;
import com.solraria.kaas.core.EcuCommandPrivate;
import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.core.repository.EcuCommandRepository;
import com.solraria.kaas.core.repository.entity.ModuleType;
import timber.log.Timber;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public final class EcuCommandForwarder {

    private final EcuCommandRepository ecuCommandRepository;

    private Disposable subscription;

    @Inject
    public EcuCommandForwarder(EcuCommandRepository ecuCommandRepository) {
        this.ecuCommandRepository = ecuCommandRepository;
    }

    public void observe(final TransferService transferService, final VirtualKeyPrivate virtualKeyPrivate) {
        // Disposes any previous pipeline so that calling observe again does not leave two
        // listeners sending duplicate requests.
        if (subscription != null && !subscription.isDisposed())  {
            subscription.dispose();
        }

        subscription = transferService.observeResource(new Notification.Builder("se\\/get\\/[1-9]+").build())
                .map(response -> {
                    final URI uri;
                    // RCK_2 modules are queried at the exact resource named in the notification;
                    // other module types are always queried at plain se/get.
                    if (virtualKeyPrivate.getSharedDeviceModuleType() == ModuleType.RCK_2) {
                        uri = URI.create(response.getResource());
                    } else {
                        uri = URI.create("se/get");
                    }

                    return new Request.Builder(uri).get().timeout(5, TimeUnit.SECONDS).build();
                })
                .flatMap(request -> transferService.send(request).toFlowable().onErrorResumeNext(throwable -> {
                    Timber.w(throwable);
                    return Flowable.empty();
                })).subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .filter(response -> response.getErrorCode().isSuccessful()).map(response -> {
                        EcuCommandPrivate ecuCommandPrivate = new EcuCommandPrivate();
                        ecuCommandPrivate.setSharedDeviceId(virtualKeyPrivate.getSharedDeviceId());
                        ecuCommandPrivate.setEncodedCommand(Base64.encodeToString(response.getContent(), Base64.NO_WRAP));
                        return ecuCommandPrivate;
                    }).buffer(10, TimeUnit.SECONDS)
        .flatMap(ecuCommandPrivates -> {
            // buffer emits every ten seconds even when nothing arrived, so an empty batch is
            // skipped and mapped to true without calling the repository.
            if (!ecuCommandPrivates.isEmpty()) {
                Timber.d("Sending %d ecu commands to Keycore...", ecuCommandPrivates.size());
                // A true or false result is only logged; an error from the repository reaches the
                // subscriber, which logs it, and that ends this pipeline until observe is called
                // again.
                return ecuCommandRepository.sendEcuCommands(ecuCommandPrivates).toFlowable().doOnNext(result -> {
                    if (result) {
                        Timber.i("Ecu commands was successfully sent to Keycore");
                    } else {
                        Timber.w("Ecu commands was not successfully sent to Keycore");
                    }
                });
            }

            return Flowable.just(true);
        }).subscribe(aBoolean -> { }, Timber::e);
    }

    public void stop() {
        if (subscription != null && !subscription.isDisposed())  {
            subscription.dispose();
        }
    }

}
