/*
 * Runs a Desfire authentication on a native security core and relays its messages over a
 * caller-supplied transport. authenticate() drops earlier subscriptions and adds three new ones on
 * one single-thread scheduler. Transport payloads go to the core, core requests are wrapped by
 * DesfireWriteDataRequest.build and written to the transport, and state changes are logged.
 * endAuthentication() asks the core to end the session and drops those subscriptions.
 */
package com.solraria.kaas.core.security.d.e;

import com.solraria.kaas.core.security.DesfireAuthenticationState;
import com.solraria.kaas.core.security.DesfireCommunication;
import com.solraria.kaas.core.security.DesfireDataContainer;
import com.solraria.kaas.core.security.DesfireWriteDataRequest;
import timber.log.Timber;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

/**
 * Status and error are mapped by constant name with Enum.valueOf, so a core name with no matching
 * DesfireAuthenticationState constant fails the returned Single with IllegalArgumentException. An
 * error in a relay stream ends only that stream, after logging, until the next authenticate().
 */
public final class DesfireSessionHandler implements DesfireAuthenticator {
    private final com.solraria.kaas.core.security.core.NativeSecurityCore core;
    /**
     * RxJava's shared single-thread scheduler, the same one TlsHandshakeManager uses, so callbacks
     * from both classes never run at the same time.
     */
    private final Scheduler scheduler;
    /**
     * Only ever cleared, so each authenticate() call can add to it again.
     */
    private CompositeDisposable disposables;

    @Inject
    public DesfireSessionHandler(com.solraria.kaas.core.security.core.NativeSecurityCore core) {
        this.core = core;
        this.scheduler = Schedulers.single();
        this.disposables = new CompositeDisposable();
    }

    /**
     * Streams are wired before the authentication call, so messages core emits during it reach the
     * transport. They stay subscribed after it ends, until endAuthentication() or the next
     * authentication replaces them. The core result is mapped to a DesfireAuthenticationState
     * status and error.
     */
    @Override
    public final Single<DesfireAuthenticationState> authenticate(
            byte[] ecuCardReaderId,
            byte[] ecuSharedDeviceId,
            byte[] ecuPkiId,
            DesfireCommunication communication) {
        // Cleanup disposables from previous authentication
        disposables.clear();
        // Subscribe to incoming data stream
        Disposable receiveDisposable = communication.dataReceived()
                .subscribeOn(scheduler)
                .observeOn(scheduler)
                .map(DesfireDataContainer::getPayload)
                .flatMap(data -> core.desfireHandleReceived(data).toFlowable())
                .subscribe(result -> Timber.i("Desfire data received with result %s", result.toString()),
                        throwable -> Timber.e(throwable, "Desfire data failed to be received!"));
        // Subscribe to outgoing data stream
        Disposable sendDisposable = core.desfireOutgoingData()
                .observeOn(scheduler)
                .map(DesfireWriteDataRequest::build)
                .flatMap(data -> communication.writeData(data).toFlowable())
                .subscribe(response -> Timber.i("Desfire data sent with result %s", response.getState()),
                        throwable -> Timber.e(throwable, "Desfire data failed to be sent!"));
        // Subscribe to authentication state change stream
        Disposable stateChangeDisposable = core.desfireStateChanged()
                .observeOn(scheduler)
                .subscribe(state -> Timber.d("Desfire authentication state changed to %s", state.toString()),
                        throwable -> Timber.e(throwable, "Desfire authentication state failed!"));
        // add the new disposable
        disposables.addAll(receiveDisposable, sendDisposable, stateChangeDisposable);
        // return authentication result
        return core.startDesfireAuthentication(
                ecuCardReaderId,
                ecuSharedDeviceId,
                ecuPkiId)
                .map(result -> DesfireAuthenticationState.build(
                        DesfireAuthenticationState.AuthenticationStatus.valueOf(result.getStatus().getName()),
                        DesfireAuthenticationState.AuthenticationError.valueOf(result.getError().getName())));
    }

    @Override
    public final void endAuthentication() {
        // The end request is only logged and its subscription is not kept, so it cannot be
        // cancelled.
        core.endDesfireAuthentication()
                .subscribe(
                        closed -> Timber.i("Desfire session closed"),
                        throwable -> Timber.e(throwable, "Desfire session cannot be closed!"));
        // Stops relaying; authenticate() must be called again to wire a transport.
        disposables.clear();
    }
}
