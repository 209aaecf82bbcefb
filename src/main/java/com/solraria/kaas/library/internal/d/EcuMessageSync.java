/*
 * Pushes stored ECU messages for a shared device to the connected device and exposes the stored
 * messages as a stream. sendEcuMessages reads the current message list and asks the device for the
 * last message id it holds. It then posts only newer messages, one at a time in ascending serial
 * order, and reports whether every response came back without error. lastMessageId is kept across
 * calls on the same instance, so a failed id query falls back to the last value seen.
 * observeEcuMessages hands the repository stream to callers that react to changes.
 */
package com.solraria.kaas.library.internal.d;

import android.util.Base64;

import com.solraria.kaas.ble.Utils;
import com.solraria.kaas.ble.internal.connection.rabbit.TransferService;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Request;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Response;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.sprot.SegProtocolError;
import com.solraria.kaas.core.EcuMessagePrivate;
import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.core.repository.EcuMessageRepository;
import timber.log.Timber;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public final class EcuMessageSync {

    private static final URI setUri = URI.create("se/set");
    private static final URI msgIdUri = URI.create("se/msg_id");

    private final EcuMessageRepository ecuMessageRepository;
    /**
     * A newThread scheduler created once per instance and used only to subscribe the observed
     * message stream.
     */
    private final Scheduler scheduler;

    /**
     * Highest message serial the device reported; it starts at 0, so before any successful query
     * every message with a positive serial is sent.
     */
    private long lastMessageId;

    @Inject
    public EcuMessageSync(EcuMessageRepository ecuMessageRepository) {
        lastMessageId = 0;
        this.ecuMessageRepository = ecuMessageRepository;
        scheduler = Schedulers.newThread();
    }

    public Single<com.c.b.b.d.OperationResult> sendEcuMessages(TransferService transferService, VirtualKeyPrivate virtualKeyPrivate) {
        // firstOrError takes only the current snapshot of the repository stream; a stream that
        // completes empty makes the Single fail with NoSuchElementException.
        return ecuMessageRepository.getEcuMessages(virtualKeyPrivate.getSharedDeviceId())
                .doOnNext(EcuMessageSync::logRetrievedMessages)
                .firstOrError()
                .flatMap(ecuMessagePrivates -> {
                    // The device is asked for its last id only when there is something to send; an
                    // empty list skips the request and leaves lastMessageId unchanged.
                    if (!ecuMessagePrivates.isEmpty()) {
                        Request messageIdRequest = new Request.Builder(msgIdUri).get().build();
                        return transferService.send(messageIdRequest).map(response -> {
                            if (response.getErrorCode().isSuccessful()) {
                                // The response content is read as an unsigned 32-bit value; when
                                // the response carries an error code, the previous lastMessageId
                                // is kept.
                                this.lastMessageId = Utils.uint32(response.getContent());
                            }

                            Timber.d("Message id is %d", this.lastMessageId);

                            return ecuMessagePrivates;
                        });
                    } else {
                        return Single.just(ecuMessagePrivates);
                    }

                })
                .map(ecuMessages -> {
                    List<EcuMessagePrivate> missedMessages = new ArrayList<>();
                    for (EcuMessagePrivate ecuMessage : ecuMessages) {
                        // Example: with lastMessageId 5 and stored serials 7, 4 and 6, messages 7
                        // and 6 are kept and the sort below orders them as 6 then 7.
                        if (ecuMessage.getSerialNumber() > lastMessageId) {
                            missedMessages.add(ecuMessage);
                        }
                    }

                    Timber.v("KaaS SDK will send %d to the device", missedMessages.size());
                    return missedMessages;
                }).map(ecuMessagePrivates -> {
                    Collections.sort(ecuMessagePrivates, (s1, s2) ->
                            Long.compare(s1.getSerialNumber(), s2.getSerialNumber()));

                    return ecuMessagePrivates;
                }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .flattenAsObservable(ecuMessagePrivates -> ecuMessagePrivates)
                .map(ecuMessagePrivate -> {
                    // Each message is decoded from Base64 and posted to se/set with an 8 second
                    // timeout; the concatMap that follows sends them strictly one at a time in
                    // sorted order, and an error from any send fails the whole Single.
                    Timber.v("Sending ecu message: (%d)", ecuMessagePrivate.getSerialNumber());
                    return new Request.Builder(setUri)
                            .post(Base64.decode(ecuMessagePrivate.getEncodedMessage(), Base64.DEFAULT))
                            .timeout(8000, TimeUnit.MILLISECONDS)
                            .build();
                })
                .concatMap(request -> transferService.send(request).toObservable())
                .toList()
                .map(responses -> new com.c.b.b.d.OperationResult(allSucceeded(responses)));
    }

    private static void logRetrievedMessages(List<EcuMessagePrivate> ecuMessagePrivate) throws Exception {
        Timber.d("KaaS SDK retrieved %d ecu messages from internal database.", ecuMessagePrivate.size());
    }


    public Flowable<List<EcuMessagePrivate>> observeEcuMessages(VirtualKeyPrivate virtualKeyPrivate) {
        Timber.d("Observing ecu messages from Keycore started...");
        // onBackpressureDrop discards lists that a slow consumer cannot take yet, so that consumer
        // sees only later emissions.
        return ecuMessageRepository.getEcuMessages(virtualKeyPrivate.getSharedDeviceId())
                .onBackpressureDrop()
                .subscribeOn(scheduler);
    }

    private static boolean allSucceeded(List<Response> responses) {
        // No responses means nothing needed sending, which counts as success; otherwise a single
        // response whose error code is not NO_ERROR makes the result false.
        if (responses.isEmpty()) {
            return true;
        }

        for (Response response : responses) {
            if (response.getErrorCode() != SegProtocolError.NO_ERROR) {
                return false;
            }
        }
        return true;
    }
}
