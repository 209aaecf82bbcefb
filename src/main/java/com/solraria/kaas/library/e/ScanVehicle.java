/*
 * Checks whether the vehicle of the selected virtual key can be seen over Bluetooth, answering
 * VISIBLE or NOT_VISIBLE. execute() checks the session, looks up the selected key, and scans for
 * its Bluetooth name within the caller's time limit. A timeout becomes NOT_VISIBLE, while other
 * errors pass through. It also logs how long the call took, from subscription to success.
 */
package com.solraria.kaas.library.e;

import com.solraria.kaas.ble.KaasBleClient;
import com.solraria.kaas.ble.Utils;
import com.solraria.kaas.library.exception.SessionClosedException;
import com.solraria.kaas.library.external.ScanResult;
import timber.log.Timber;

import io.reactivex.Single;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class ScanVehicle extends ConnectionOperation<ScanResult, ScanVehicle.Params> {

    private final com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource;
    private final com.solraria.kaas.library.c.SessionState sessionState;
    private final KaasBleClient bleClient;

    @Inject
    ScanVehicle(com.solraria.kaas.library.d.CallExecutor executor,
                com.solraria.kaas.library.KAAS$1 kaas,
                com.solraria.kaas.library.c.SessionState sessionState,
                KaasBleClient bleClient,
                com.solraria.kaas.library.internal.SelectedVirtualKeyProvider virtualKeySource) {
        super(executor);
        this.virtualKeySource = virtualKeySource;
        this.sessionState = sessionState;
        this.bleClient = bleClient;
    }

    @Override
    public final Single<ScanResult> execute(Params param) {
        if (!sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            return Single.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first"));
        }

        // Holds the subscribe time for the duration log. It is created once per execute() call, so
        // each subscription to the returned Single overwrites it.
        AtomicReference<DateTime> startDate = new AtomicReference<>();

        return virtualKeySource.selectedVirtualKey()
                .flatMap(vkp -> bleClient.scanKaasDevice(vkp.getBluetoothName())
                        .timeout(param.timeout, param.timeUnit)
                        .map(__ -> ScanResult.VISIBLE)
                        // A scan timeout means the vehicle is out of range
                        .onErrorResumeNext(e -> {
                            if (e instanceof TimeoutException) {
                                return Single.just(ScanResult.NOT_VISIBLE);
                            }
                            return Single.error(e);
                        }))
                .doOnSubscribe(__ -> startDate.set(new DateTime()))
                .doOnSuccess(__ -> Timber.d("[SPEED] [SCAN VEHICLE] [%s]", Utils.parseToIntervalTime(startDate.get(), new DateTime())));
    }

    @Override
    protected final String tag() {
        return ScanVehicle.class.getSimpleName();
    }

    public static final class Params {

        /**
         * Scan time limit, counted in timeUnit units and passed straight to Single.timeout.
         */
        private final long timeout;
        private final TimeUnit timeUnit;

        private Params(long timeout, TimeUnit timeUnit) {
            this.timeout = timeout;
            this.timeUnit = timeUnit;
        }

        public static Params of(final long timeout,
                                final TimeUnit timeUnit) {
            return new Params(timeout, timeUnit);
        }

        @Override
        public final String toString() {
            return "Params{" +
                    "timeout=" + timeout +
                    ", timeUnit=" + timeUnit +
                    '}';
        }
    }
}
