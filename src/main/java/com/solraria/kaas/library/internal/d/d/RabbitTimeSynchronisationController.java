/*
 * synchronise chains three steps: it reads the vehicle clock, fetches the backend's server time
 * and, only past the drift limit, fetches an RTC sync message and posts its decoded bytes to the
 * vehicle. An unsuccessful error code from either vehicle request ends in FAILED.
 * synchroniseOnRequest repeats this for each rtc/req notification under the single subscription in
 * requestSubscription, which stop disposes.
 */
package com.solraria.kaas.library.internal.d.d;

import android.util.Base64;

import com.solraria.kaas.ble.Utils;
import com.solraria.kaas.ble.internal.connection.rabbit.TransferService;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Notification;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Request;
import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.core.repository.exception.NetworkConnectionException;
import com.solraria.kaas.core.repository.net.RestApi;
import com.solraria.kaas.core.repository.net.request.RtcSyncJsonRequest;
import timber.log.Timber;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Time synchronisation of the vehicle: reads its clock (rtc/get: its time and the id of its next
 * RTC request), and when it is more than MAX_DRIFT_SECONDS away from the backend's server time,
 * asks the backend for an RTC sync for that request and writes it to the vehicle (rtc/set).
 */
public final class RabbitTimeSynchronisationController implements TimeSynchronisationController {

    /**
     * The limit is inclusive: a drift of exactly 30 seconds still counts as NOT_NEEDED.
     */
    static final long MAX_DRIFT_SECONDS = 30;
    private static final int FUNCTION_CODE_SET_TIME = 1;
    private static final URI GET = URI.create("rtc/get");
    private static final URI SET = URI.create("rtc/set");

    private final RestApi restApi;
    /**
     * Holds the one subscription to vehicle requests, and is null when none is running.
     */
    private Disposable requestSubscription;

    @Inject
    public RabbitTimeSynchronisationController(RestApi restApi) {
        this.restApi = restApi;
    }

    @Override
    public Single<TimeSynchronisationResult> synchronise(TransferService transferService, VirtualKeyPrivate virtualKey) {
        return transferService.send(new Request.Builder(GET).get().timeout(5, TimeUnit.SECONDS).build())
                .flatMap(clock -> {
                    // The transfer reports a timeout as an error code, not as an error, so a slow
                    // vehicle also ends here as FAILED without any backend call.
                    if (!clock.getErrorCode().isSuccessful()) {
                        return Single.just(TimeSynchronisationResult.FAILED);
                    }
                    byte[] content = clock.getContent();
                    // Bytes 0 to 3 hold the vehicle time in seconds, and bytes 4 to 7 hold the id
                    // of its next RTC request.
                    long vehicleTime = Utils.uint32(Arrays.copyOfRange(content, 0, 4));
                    long rtcRequestId = Utils.uint32(Arrays.copyOfRange(content, 4, 8));
                    // Either the outcome, or the backend's RTC sync message still to write to the vehicle;
                    // only the backend calls count as a connection problem.
                    return restApi.getServerTime()
                            .flatMap(serverTime -> {
                                // The server time comes in milliseconds and is cut to whole
                                // seconds: 100900 ms gives 100 s, so a vehicle time of 75 (25 off)
                                // is NOT_NEEDED, and one of 60 (40 off) needs a sync.
                                if (Math.abs(serverTime / 1000 - vehicleTime) <= MAX_DRIFT_SECONDS) {
                                    // Both branches return Object so that an outcome and the bytes
                                    // to write can share one Single; the last flatMap tells them
                                    // apart with instanceof.
                                    return Single.<Object>just(TimeSynchronisationResult.NOT_NEEDED);
                                }
                                Timber.d("Vehicle clock %d is off the server time %d", vehicleTime, serverTime / 1000);
                                // Errors from this call, or from decoding its Base64 message, are
                                // caught by the onErrorReturn below. Errors of the final rtc/set
                                // send are not caught there.
                                return restApi.getRtcSync(new RtcSyncJsonRequest(virtualKey.getSharedDeviceId(), rtcRequestId, FUNCTION_CODE_SET_TIME))
                                        .<Object>map(rtcSync -> Base64.decode(rtcSync.getMessage(), Base64.DEFAULT));
                            })
                            .onErrorReturn(throwable -> throwable instanceof NetworkConnectionException
                                    ? TimeSynchronisationResult.NEEDED_BUT_NO_INTERNET_CONNECTION
                                    : TimeSynchronisationResult.NEEDED_BUT_BAD_INTERNET_CONNECTION)
                            .flatMap(next -> next instanceof TimeSynchronisationResult
                                    ? Single.just((TimeSynchronisationResult) next)
                                    : transferService.send(new Request.Builder(SET).post((byte[]) next).timeout(5, TimeUnit.SECONDS).build())
                                            .map(set -> set.getErrorCode().isSuccessful() ? TimeSynchronisationResult.SYNCHRONISED : TimeSynchronisationResult.FAILED));
                });
    }

    @Override
    public void synchroniseOnRequest(TransferService transferService, VirtualKeyPrivate virtualKey) {
        // Any earlier subscription is disposed first, so repeated calls never leave two
        // subscriptions answering the same requests.
        stop();
        // concatMapSingle runs one synchronise at a time and queues requests that arrive
        // meanwhile. An error from synchronise is logged and ends this subscription, and later
        // requests go unanswered until the method is called again.
        requestSubscription = transferService.observeResource(new Notification.Builder("rtc\\/req").build())
                .concatMapSingle(request -> synchronise(transferService, virtualKey))
                .subscribe(result -> Timber.d("Time synchronisation asked by the vehicle: %s", result),
                        throwable -> Timber.e(throwable, "Time synchronisation asked by the vehicle failed"));
    }

    @Override
    public void stop() {
        // With no subscription, stop does nothing.
        if (requestSubscription != null) {
            requestSubscription.dispose();
            requestSubscription = null;
        }
    }
}
