/*
 * Authenticates the phone to an RCK2 unit over BLE and keeps it in sync afterwards. authenticate
 * first starts command forwarding and on-request time sync. It then runs a fixed sequence: time
 * sync, upload of pending ECU messages, a fresh read of the selected key, and a TLS session over
 * the auth service that is retried after user authentication. A successful result starts a
 * background subscription that resends ECU messages whenever outdated ones are reported. revoke
 * tears all of this down and closes the TLS session. The connection passed in must be an
 * RckTwoBleConnection.
 */
package com.solraria.kaas.library.internal.c;

import com.solraria.kaas.ble.KaasBleConnection;
import com.solraria.kaas.ble.Utils;
import com.solraria.kaas.ble.internal.authentication.AuthenticationController;
import com.solraria.kaas.ble.internal.connection.rabbit.AuthService;
import com.solraria.kaas.ble.internal.connection.rabbit.TransferService;
import com.solraria.kaas.ble.internal.connection.rcktwo.RckTwoBleConnection;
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

import org.joda.time.DateTime;

public final class RckTwoAuthenticator implements AuthenticationController {

    private final VirtualKeyRepository virtualKeyRepository;
    private final SecurityController securityController;
    private final VirtualKeyPrivate selectedKey;
    private final EcuCommandForwarder ecuCommandForwarder;
    private final com.solraria.kaas.library.internal.d.d.TimeSynchronisationController timeSyncer;
    private final EcuMessageSync ecuMessageSynchronizer;
    private final UserAuthenticationController userAuthenticationController;
    private Disposable ecuMessageSubscription;

    public RckTwoAuthenticator(EcuMessageSync ecuMessageSynchronizer,
            EcuCommandForwarder ecuCommandForwarder,
            com.solraria.kaas.library.internal.d.d.TimeSynchronisationController timeSyncer, SecurityController securityController,
            VirtualKeyRepository virtualKeyRepository, VirtualKeyPrivate selectedKey) {
        this.ecuMessageSynchronizer = ecuMessageSynchronizer;
        this.ecuCommandForwarder = ecuCommandForwarder;
        this.timeSyncer = timeSyncer;
        this.securityController = securityController;
        // Taken from the shared library instance at construction, so it may be null;
        // UserNotAuthenticatedRetry then fails instead of prompting.
        this.userAuthenticationController = KAAS.shared.getUserAuthenticationController();
        this.virtualKeyRepository = virtualKeyRepository;
        this.selectedKey = selectedKey;
    }

    @Override
    public Single<AuthenticationState> authenticate(KaasBleConnection connection) {
        // These AtomicReference holders let the doOnSubscribe and doOnSuccess lambdas share a
        // start time, since lambdas can only capture effectively final locals; each pair feeds one
        // of the [SPEED] timing logs.
        AtomicReference<DateTime> tlsSessionStartDate = new AtomicReference<>();

        RckTwoBleConnection rckTwoConnection = (RckTwoBleConnection) connection;
        TransferService transferService = rckTwoConnection.getTransferService();
        AuthService authService = rckTwoConnection.getAuthService();
        // These two start when authenticate is called, before the returned Single is subscribed;
        // revoke stops them.
        ecuCommandForwarder.observe(transferService, selectedKey);
        timeSyncer.synchroniseOnRequest(transferService, selectedKey);

        AtomicReference<DateTime> timeSyncStartDate = new AtomicReference<>();
        return timeSyncer.synchronise(transferService, selectedKey)
                .doOnSubscribe(s -> timeSyncStartDate.set(new DateTime()))
                .doOnSuccess(timeResult -> Timber.d("[SPEED] [TIME SYNC] [%s]",
                        Utils.parseToIntervalTime(timeSyncStartDate.get(), new DateTime())))
                .flatMap(timeResult -> {
                    // A time sync that is needed but impossible without a usable internet
                    // connection aborts with KaaSBleTimeSyncException; any other result, success
                    // included, moves on to the ECU messages.
                    switch (timeResult) {
                        case NEEDED_BUT_NO_INTERNET_CONNECTION:
                        case NEEDED_BUT_BAD_INTERNET_CONNECTION:
                            return Single.error(KaaSBleTimeSyncException::new);
                        default: {
                            AtomicReference<DateTime> ecuMsgsSyncStartDate = new AtomicReference<>();
                            return ecuMessageSynchronizer.sendEcuMessages(transferService, selectedKey)
                                    .doOnSubscribe(s -> ecuMsgsSyncStartDate.set(new DateTime()))
                                    .doOnSuccess(ecuMsgResult -> Timber.d("[SPEED] [ECU MSG SYNC] [%s]",
                                            Utils.parseToIntervalTime(ecuMsgsSyncStartDate.get(), new DateTime())))
                                    .flatMap(ecuSyncResult -> {
                                        // A partial ECU message upload is only logged and does not
                                        // block authentication.
                                        if (!ecuSyncResult.isSuccessful()) {
                                            Timber.w("Impossible to synchronize some ecu messages");
                                        }

                                        // The key is reloaded by id, with its client device public
                                        // key online flag, instead of using selectedKey directly;
                                        // the reloaded copy is what the TLS session uses.
                                        Single<VirtualKeyPrivate> virtualKeySingle =
                                                virtualKeyRepository.getVirtualKey(selectedKey.getId(), selectedKey
                                                        .isFlagClientDevicePublicKeyOnline());

                                        return virtualKeySingle
                                                .flatMap(virtualKey -> {
                                                    // The adapter wraps the auth service so the security
                                                    // layer writes and reads its TLS records over BLE.
                                                    TlsCommunicationAdapter tlsCommunicationAdapter = new TlsCommunicationAdapter(authService);
                                                    return securityController.openSession(tlsCommunicationAdapter, virtualKey, false)
                                                            // Retry the TLS session once the user has been authenticated
                                                            .retryWhen(new UserNotAuthenticatedRetry(userAuthenticationController))
                                                            .map(result -> {
                                                                // TLS alerts and invalid keys count as failed
                                                                // authentication, and any other result that is not
                                                                // SUCCESSFUL is reported as an unknown error rather
                                                                // than as an exception.
                                                                switch (result) {
                                                                    case SUCCESSFUL:
                                                                        return AuthenticationState.SUCCESSFUL;
                                                                    case TLS_ALERT:
                                                                    case INVALID_KEY:
                                                                        return AuthenticationState.AUTHENTICATION_FAILED;
                                                                    default:
                                                                        return AuthenticationState.ERROR_UNKNOWN;
                                                                }
                                                            });
                                                })
                                                .doOnSubscribe(s -> tlsSessionStartDate.set(new DateTime()))
                                                .doOnSuccess(state -> Timber.d("[SPEED] [TLS SESSION] [%s]",
                                                        Utils.parseToIntervalTime(tlsSessionStartDate.get(), new DateTime())));
                                    });
                        }
                    }
                })
                .doOnSuccess(state -> {
                    // Failed states are still emitted normally but start no ECU listener.
                    if (state.isSuccessful()) {
                        // Listening ECU messages
                        ecuMessageSubscription = ecuMessageSynchronizer.observeEcuMessages(selectedKey)
                                .flatMap(outdatedIds -> {
                                    // An empty list of outdated ids emits a successful result
                                    // without using the transfer service, so the log line below
                                    // still fires.
                                    if (!outdatedIds.isEmpty()) {
                                        Timber.d("New ecu messages received");
                                        return ecuMessageSynchronizer.sendEcuMessages(transferService, selectedKey).toFlowable();
                                    }
                                    return Flowable.just(new com.c.b.b.d.OperationResult(true));
                                })
                                .subscribe(
                                        ecuResult -> Timber.d("Ecu messages successfully = %s sent to RCK2 ", ecuResult.isSuccessful()),
                                        e -> Timber.e(e, "An unexpected error occurred while ecu messages were retrieved")
                                );
                    }
                });
    }

    @Override
    public void revoke() {
        securityController.closeSession();
        ecuCommandForwarder.stop();
        timeSyncer.stop();
        // The listener exists only after a successful authenticate, so it may still be null here.
        if(ecuMessageSubscription != null) {
            ecuMessageSubscription.dispose();
        }
    }
}
