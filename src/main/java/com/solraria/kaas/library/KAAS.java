/*
 * Entry point of the SDK. initialize builds the Dagger graph from the application context,
 * settings and a Bluetooth client, stores the instance in the static shared field and restores any
 * open backend session. Every public operation then takes its use case from the graph and wraps it
 * with asSingle or asFlowable, passing a params object or null. Settings is a mutable, chainable
 * holder whose fields go into the graph.
 */
package com.solraria.kaas.library;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;
import com.solraria.kaas.core.repository.net.RestApi;
import com.solraria.kaas.library.e.ConnectVehicle;
import com.solraria.kaas.library.e.OpenSession;
import com.solraria.kaas.library.e.ReadVehicleData;
import com.solraria.kaas.library.e.ScanVehicle;
import com.solraria.kaas.library.e.SendCommand;
import com.solraria.kaas.library.e.VehicleDataChanged;
import com.solraria.kaas.library.external.BleConnectionState;
import com.solraria.kaas.library.external.BluetoothState;
import com.solraria.kaas.library.external.Command;
import com.solraria.kaas.library.external.CommandResult;
import com.solraria.kaas.library.external.ConnectionResult;
import com.solraria.kaas.library.external.Item;
import com.solraria.kaas.library.external.OpenSessionResult;
import com.solraria.kaas.library.external.RevokeVirtualKeyRequest;
import com.solraria.kaas.library.external.RevokeVirtualKeyResult;
import com.solraria.kaas.library.external.ScanResult;
import com.solraria.kaas.library.external.SelectVirtualKeyRequest;
import com.solraria.kaas.library.external.SessionRequest;
import com.solraria.kaas.library.external.SynthesisChangedRequest;
import com.solraria.kaas.library.external.SynthesisRequest;
import com.solraria.kaas.library.external.SynthesisResponse;
import com.solraria.kaas.library.external.UserAuthenticationController;
import com.solraria.kaas.library.external.VirtualKey;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The SDK: initialise it once with {@link #initialize}, then reach it through {@link #shared}.
 * Each call returns a {@link Callable} to run blocking, with a callback, or as its Rx type.
 */
public final class KAAS {

    /**
     * Null before the first initialize; each later initialize replaces it, so references taken
     * earlier keep the old graph.
     */
    public static KAAS shared;

    private final Settings settings;
    private final KaasGraph graph;

    private KAAS(Settings settings, KaasGraph graph) {
        this.settings = settings;
        this.graph = graph;
    }

    public static KAAS initialize(Context context, Settings settings) {
        // Builds a new RxBleClient from the caller's context on each call.
        return initialize(context, settings, RxBleClient.create(context));
    }

    /**
     * As {@link #initialize(Context, Settings)}, over the given Bluetooth client.
     */
    public static synchronized KAAS initialize(Context context, Settings settings, RxBleClient rxBleClient) {
        // The application context outlives any activity passed in, so the graph never holds on to
        // a short-lived context.
        Context application = context.getApplicationContext();
        // The graph is built before shared is assigned, so if building throws, the previous
        // instance stays in place.
        shared = new KAAS(settings, DaggerKaasGraph.builder()
                .context(application)
                .settings(settings)
                .rxBleClient(rxBleClient)
                .build());
        // Runs on every initialize, so the REST client gets its credentials and base URL back
        // before the caller makes any request.
        shared.restoreSession();
        return shared;
    }

    /**
     * A session opened before the process restarted goes on with the backend it was opened with.
     */
    private void restoreSession() {
        com.solraria.kaas.library.c.SessionState sessionState = graph.sessionState();
        // With no SESSION_OPEN flag, the REST client stays as the graph built it.
        if (sessionState.isFlagSet(com.solraria.kaas.library.c.SessionState.Entry.SESSION_OPEN)) {
            com.solraria.kaas.library.c.SessionCredentials credentials = graph.credentials();
            RestApi restApi = graph.restApi();
            // Restores the API key and secret key saved with the session.
            restApi.setAuthentication(credentials.get(com.solraria.kaas.library.c.SessionCredentials.Credential.API_KEY),
                    credentials.get(com.solraria.kaas.library.c.SessionCredentials.Credential.SECRET_KEY));
            // If no BASE_URL entry was stored, null is passed on as the base URL.
            restApi.baseUrl(sessionState.getString(com.solraria.kaas.library.c.SessionState.Entry.BASE_URL, null));
        }
    }

    public UserAuthenticationController getUserAuthenticationController() {
        // Null unless the caller set a controller on Settings, since the field has no default.
        return settings.userAuthenticationController;
    }

    /**
     * The token to hand to the backend to open a session; with an offline key when asked.
     */
    @SuppressWarnings("unchecked")
    public Callable<SessionRequest, Single<SessionRequest>> createSessionRequestToken(boolean withOfflineKey) {
        // The flag goes straight in as the use case's parameter, with no params wrapper.
        return graph.createSessionRequestToken().asSingle(withOfflineKey);
    }

    public Callable<OpenSessionResult, Single<OpenSessionResult>> openSession(String sessionResponseToken) {
        return graph.openSession().asSingle(OpenSession.SessionParams.of(sessionResponseToken));
    }

    public Callable<Boolean, Single<Boolean>> closeSession() {
        // Use cases with no input get null as their parameter, as do getVirtualKeys and the state
        // queries below.
        return graph.closeSession().asSingle(null);
    }

    public Callable<List<VirtualKey>, Flowable<List<VirtualKey>>> getVirtualKeys() {
        // Wrapped as a Flowable, so the result type allows more than one list.
        return graph.getVirtualKeys().asFlowable(null);
    }

    public Callable<VirtualKey, Single<VirtualKey>> selectVirtualKey(SelectVirtualKeyRequest request) {
        return graph.selectVirtualKey().asSingle(request);
    }

    public Callable<RevokeVirtualKeyResult, Single<RevokeVirtualKeyResult>> revokeVirtualKey(RevokeVirtualKeyRequest request) {
        return graph.revokeVirtualKey().asSingle(request);
    }

    public Callable<ScanResult, Single<ScanResult>> scanVehicle(long timeout, TimeUnit timeUnit) {
        // Timeout and unit go into the params object unconverted.
        return graph.scanVehicle().asSingle(ScanVehicle.Params.of(timeout, timeUnit));
    }

    @SuppressWarnings("unchecked")
    public Callable<ConnectionResult, Flowable<ConnectionResult>> connectVehicle(ConnectVehicle.ConnectParams params) {
        // params is passed as given, without the of-factory the other calls use.
        return graph.connectVehicle().asFlowable(params);
    }

    public Callable<Boolean, Single<Boolean>> disconnectVehicle() {
        return graph.disconnectVehicle().asSingle(null);
    }

    /**
     * Sends the command and waits up to timeoutSeconds for the vehicle's answer.
     */
    public Callable<CommandResult, Single<CommandResult>> sendCommand(Command command, int timeoutSeconds) {
        // timeoutSeconds goes unchanged into the params object along with the command.
        return graph.sendCommand().asSingle(SendCommand.Params.of(command, timeoutSeconds));
    }

    public Callable<Boolean, Single<Boolean>> isVehicleConnected() {
        return graph.connectionStateQuery().asSingle(null);
    }

    public Callable<BleConnectionState, Flowable<BleConnectionState>> connectionStateChanged() {
        return graph.connectionStateChanged().asFlowable(null);
    }

    public Callable<BluetoothState, Flowable<BluetoothState>> bluetoothStateChanged() {
        return graph.bluetoothStateChanged().asFlowable(null);
    }

    /**
     * Reads the requested items once; a null request reads every item the vehicle offers.
     */
    public Callable<SynthesisResponse, Single<SynthesisResponse>> readVehicleData(SynthesisRequest request) {
        // The request is wrapped even when it is null.
        return graph.readVehicleData().asSingle(ReadVehicleData.Params.of(request));
    }

    public Callable<SynthesisResponse, Flowable<SynthesisResponse>> vehicleDataChanged(SynthesisChangedRequest request) {
        return graph.vehicleDataChanged().asFlowable(VehicleDataChanged.Params.of(request));
    }

    public Callable<List<Item>, Single<List<Item>>> discoverVehicleData() {
        return graph.vehicleDataDiscovery().asSingle(null);
    }

    /**
     * How the SDK works with the backend and the app.
     */
    public static final class Settings {
        /**
         * Defaults of 30000 ms (30 s) and 2 retries stay in effect until the setters change them.
         */
        long backendTimeoutMillis = 30000;
        int backendRetries = 2;
        UserAuthenticationController userAuthenticationController;
        String pushToken;

        public Settings backendTimeout(long timeout, TimeUnit timeUnit) {
            // Stored in milliseconds whatever the unit: backendTimeout(45, SECONDS) gives 45000,
            // and toMillis truncates, so 500 microseconds becomes 0.
            backendTimeoutMillis = timeUnit.toMillis(timeout);
            return this;
        }

        /**
         * No bound check; zero or negative values are stored as given.
         */
        public Settings backendRetries(int retries) {
            backendRetries = retries;
            return this;
        }

        /**
         * Each setter returns this so calls can be chained, and a later call overwrites the
         * earlier value.
         */
        public Settings userAuthenticationController(UserAuthenticationController controller) {
            userAuthenticationController = controller;
            return this;
        }

        /**
         * Turns push on: the push provider's token goes into the session request.
         */
        public Settings pushToken(String token) {
            // Stored as given; calling again replaces the previous token.
            pushToken = token;
            return this;
        }
    }
}
