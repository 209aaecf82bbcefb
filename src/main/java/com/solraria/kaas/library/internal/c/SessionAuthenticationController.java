/*
 * Authenticates a BLE connection to a device in stages and keeps ECU data flowing while the
 * session lasts. authenticate starts forwarding ECU commands from the device and runs time
 * synchronisation, or takes a SKIPPED result when told to skip it. It then pushes pending ECU
 * messages, loads the virtual key and opens a TLS session over the connection's auth service,
 * retrying when the user must authenticate. A successful result also starts a subscription that
 * re-sends ECU messages whenever the repository emits new ones. revoke undoes this: it closes the
 * security session, stops command forwarding and disposes that subscription.
 */
package com.solraria.kaas.library.internal.c;

import com.solraria.kaas.ble.KaasBleConnection;
import com.solraria.kaas.ble.Utils;
import com.solraria.kaas.ble.internal.authentication.AuthenticationController;
import com.solraria.kaas.ble.internal.connection.rabbit.AuthService;
import com.solraria.kaas.ble.internal.connection.rabbit.RabbitBleConnection;
import com.solraria.kaas.ble.internal.connection.rabbit.TransferService;
import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.core.repository.VirtualKeyRepository;
import com.solraria.kaas.core.security.SecurityController;
import com.solraria.kaas.library.KAAS;
import com.solraria.kaas.library.exception.ble.KaaSBleTimeSyncException;
import com.solraria.kaas.library.external.UserAuthenticationController;
import com.solraria.kaas.library.internal.d.EcuCommandForwarder;
import com.solraria.kaas.library.internal.d.EcuMessageSync;
import timber.log.Timber;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Named;

import org.joda.time.DateTime;

public final class SessionAuthenticationController implements AuthenticationController {

    private final EcuMessageSync ecuMessageSync;
    private final EcuCommandForwarder ecuCommandForwarder;
    private final com.solraria.kaas.library.internal.d.d.TimeSynchronisationController timeSynchronisation;
    private final SecurityController securityController;
    private final UserAuthenticationController userAuthenticationController;
    private final VirtualKeyPrivate virtualKeyPrivate;
    private final VirtualKeyRepository virtualKeyRepository;

    /**
     * Holds the background ECU message re-send subscription; assigned only after a successful
     * authentication and disposed in revoke.
     */
    private Disposable ecuMessageSubscription;

    /**
     * When true, authenticate never calls the time synchronisation controller and continues as if
     * the result were SKIPPED.
     */
    private boolean skipTimeSynchronisation;

    public SessionAuthenticationController(
            EcuMessageSync ecuMessageSync,
            EcuCommandForwarder ecuCommandForwarder,
            @Named("RabbitTimeSynchronisationController") com.solraria.kaas.library.internal.d.d.TimeSynchronisationController timeSynchronisation,
            SecurityController securityController,
            VirtualKeyRepository virtualKeyRepository,
            VirtualKeyPrivate virtualKeyPrivate,
            boolean skipTimeSynchronisation) {
        this.ecuMessageSync = ecuMessageSync;
        this.ecuCommandForwarder = ecuCommandForwarder;
        this.timeSynchronisation = timeSynchronisation;
        this.securityController = securityController;
        // Taken from the shared KAAS instance rather than injected; when it is null, the retry
        // function fails with the user-authentication error instead of asking the user.
        this.userAuthenticationController = KAAS.shared.getUserAuthenticationController();
        this.virtualKeyRepository = virtualKeyRepository;
        this.virtualKeyPrivate = virtualKeyPrivate;
        this.skipTimeSynchronisation = skipTimeSynchronisation;
    }

    @Override
    public Single<AuthenticationState> authenticate(final KaasBleConnection kaasBleConnection) {
        final AtomicReference<DateTime> timeHolder = new AtomicReference<>();
        // The cast accepts only RabbitBleConnection; any other KaasBleConnection throws
        // ClassCastException here, before any Single is returned.
        RabbitBleConnection connection = (RabbitBleConnection) kaasBleConnection;
        TransferService transferService = connection.getTransferService();
        AuthService authService = connection.getAuthService();

        // Forwarding starts as soon as authenticate is called, not when the returned Single is
        // subscribed, and keeps running until revoke calls stop.
        ecuCommandForwarder.observe(transferService, virtualKeyPrivate);

        AtomicReference<DateTime> localHolder = new AtomicReference<>();

        final Single<com.solraria.kaas.library.internal.d.d.TimeSynchronisationResult> timeSynchronisationSingle;
        if (skipTimeSynchronisation) {
            Timber.d("[SPEED] [TIME SYNC] [00:00.000]");
            timeSynchronisationSingle = Single.just(com.solraria.kaas.library.internal.d.d.TimeSynchronisationResult.SKIPPED);
        } else {
            // doOnSubscribe stores the start time and doOnSuccess logs the elapsed interval; the
            // same timing pattern wraps the ECU message sync and TLS session stages below.
            timeSynchronisationSingle = timeSynchronisation.synchronise(transferService, virtualKeyPrivate)
                    .doOnSubscribe(disposable -> localHolder.set(new DateTime()))
                    .doOnSuccess(s -> Timber.d("[SPEED] [TIME SYNC] [%s]", Utils.parseToIntervalTime(localHolder.get(), new DateTime())));
        }

        return timeSynchronisationSingle
                .flatMap(timeSyncState -> {
                    // Either of the two "needed but no usable internet" results aborts
                    // authentication with KaaSBleTimeSyncException; every other result, including
                    // SKIPPED, lets it continue.
                    switch (timeSyncState) {
                        case NEEDED_BUT_NO_INTERNET_CONNECTION:
                        case NEEDED_BUT_BAD_INTERNET_CONNECTION:
                            return Single.error(KaaSBleTimeSyncException::new);
                        default:
                            break;
                    }

                    final AtomicReference<DateTime> timeReference = new AtomicReference<>();
                    return ecuMessageSync.sendEcuMessages(transferService, virtualKeyPrivate)
                        .doOnSubscribe(disposable -> timeReference.set(new DateTime()))
                        .doOnSuccess(s -> Timber.d("[SPEED] [ECU MSG SYNC] [%s]", Utils.parseToIntervalTime(timeReference.get(), new DateTime())))
                        .flatMap(callable -> {
                            // A partial ECU message sync is only logged as a warning;
                            // authentication still goes on to open the session.
                            if (!callable.isSuccessful()) {
                                Timber.w("Impossible to synchronize some ecu messages");
                            }

                            // The key is reloaded from the repository by the injected key's id and
                            // online flag, and openSession uses that fresh copy; if it fails with
                            // a user-not-authenticated error, retryWhen asks the user to
                            // authenticate and then resubscribes to openSession.
                            return virtualKeyRepository.getVirtualKey(virtualKeyPrivate.getId(), virtualKeyPrivate.isFlagClientDevicePublicKeyOnline())
                                    .flatMap(vkp -> securityController.openSession(new TlsCommunicationAdapter(authService), vkp, true)
                                            .retryWhen(new UserAuthenticationRetryFunction(userAuthenticationController))
                                    ).map(state -> {
                                        // Maps the session result to the controller's state:
                                        // SUCCESSFUL stays successful, INVALID_KEY or TLS_ALERT
                                        // become AUTHENTICATION_FAILED, and any other state
                                        // becomes ERROR_UNKNOWN.
                                        switch(state) {
                                            case SUCCESSFUL:
                                                return AuthenticationController.AuthenticationState.SUCCESSFUL;
                                            case INVALID_KEY:
                                            case TLS_ALERT:
                                                return AuthenticationController.AuthenticationState.AUTHENTICATION_FAILED;
                                            default:
                                                return AuthenticationController.AuthenticationState.ERROR_UNKNOWN;
                                        }
                                    }).doOnSubscribe(disposable -> timeHolder.set(new DateTime()))
                                    .doOnSuccess(authenticationState -> Timber.d("[SPEED] [TLS SESSION] [%s]", Utils.parseToIntervalTime(timeHolder.get(), new DateTime())));
                        });
                }).doOnSuccess(state -> {

                    // Only a successful session starts the background re-send; each repository
                    // emission with messages triggers a fresh sendEcuMessages, while an empty
                    // emission yields a successful result without contacting the device.
                    if (state.isSuccessful()) {
                        ecuMessageSubscription = ecuMessageSync.observeEcuMessages(virtualKeyPrivate)
                                .flatMap(messages -> {
                                    if (!messages.isEmpty()) {
                                        Timber.d("New Ecu messages received");
                                        return ecuMessageSync.sendEcuMessages(transferService, virtualKeyPrivate).toFlowable();
                                    }
                                    return Flowable.just(new com.c.b.b.d.OperationResult(true));
                                }).subscribe(
                                callable -> Timber.d("Ecu messages successfully = %s sent to ACCM/ACCM+", callable.isSuccessful()),
                                throwable -> Timber.e(throwable, "An unexpected error occurred while ecu messages were retrieved")
                        );
                    }
                });
    }

    @Override
    public void revoke() {
        // Closes the secure session first, then stops command forwarding, then disposes the
        // re-send subscription, which is null if authentication never succeeded.
        securityController.closeSession();
        ecuCommandForwarder.stop();

        if (ecuMessageSubscription != null) {
            ecuMessageSubscription.dispose();
        }
    }
}
