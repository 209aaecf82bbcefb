/*
 * Dagger component that builds the SDK's operation objects and shared services from three
 * caller-supplied instances: a Context, the KAAS.Settings and an RxBleClient. The Bindings module
 * maps interfaces to implementations and turns settings and fixed constants into injectable
 * values. Providers marked @Singleton build their object once per graph, while unscoped providers
 * run again at each injection. Every operation and the exposed session objects resolve through
 * this one graph, so they share its singletons.
 */
package com.solraria.kaas.library;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;
import com.solraria.kaas.ble.KaasBleClient;
import com.solraria.kaas.core.repository.CertificatePinner;
import com.solraria.kaas.core.repository.HttpLogLevel;
import com.solraria.kaas.core.repository.RepositoryDatabaseInstance;
import com.solraria.kaas.core.repository.cache.database.RepositoryDatabase;
import com.solraria.kaas.core.repository.exception.NetworkConnectionException;
import com.solraria.kaas.core.repository.net.RestApi;
import com.solraria.kaas.core.security.SecurityController;
import com.solraria.kaas.library.e.BluetoothStateChanged;
import com.solraria.kaas.library.e.CloseSession;
import com.solraria.kaas.library.e.ConnectVehicle;
import com.solraria.kaas.library.e.ConnectionStateChanged;
import com.solraria.kaas.library.e.ConnectionStateQuery;
import com.solraria.kaas.library.e.CreateSessionRequestToken;
import com.solraria.kaas.library.e.DisconnectVehicle;
import com.solraria.kaas.library.e.GetVirtualKeys;
import com.solraria.kaas.library.e.OpenSession;
import com.solraria.kaas.library.e.ReadVehicleData;
import com.solraria.kaas.library.e.RevokeVirtualKey;
import com.solraria.kaas.library.e.ScanVehicle;
import com.solraria.kaas.library.e.SelectVirtualKey;
import com.solraria.kaas.library.e.SendCommand;
import com.solraria.kaas.library.e.VehicleDataChanged;
import com.solraria.kaas.library.e.VehicleDataDiscovery;
import com.solraria.kaas.library.internal.b.VehicleDataSynthesizer;
import com.solraria.kaas.library.push.PushController;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import dagger.Binds;
import dagger.BindsInstance;
import dagger.Component;
import dagger.Module;
import dagger.Provides;

/**
 * The SDK's object graph, built once by {@link KAAS#initialize}.
 */
@Singleton
@Component(modules = KaasGraph.Bindings.class)
interface KaasGraph {

    /**
     * Each accessor returns an instance built by the graph; whether it is new on each call depends
     * on the scope of the returned class.
     */
    CreateSessionRequestToken createSessionRequestToken();

    OpenSession openSession();

    CloseSession closeSession();

    GetVirtualKeys getVirtualKeys();

    SelectVirtualKey selectVirtualKey();

    RevokeVirtualKey revokeVirtualKey();

    ScanVehicle scanVehicle();

    ConnectVehicle connectVehicle();

    DisconnectVehicle disconnectVehicle();

    SendCommand sendCommand();

    ConnectionStateQuery connectionStateQuery();

    ConnectionStateChanged connectionStateChanged();

    BluetoothStateChanged bluetoothStateChanged();

    ReadVehicleData readVehicleData();

    VehicleDataChanged vehicleDataChanged();

    VehicleDataDiscovery vehicleDataDiscovery();

    /**
     * Resolves to the RestClient that Bindings.restApi binds to this interface.
     */
    RestApi restApi();

    com.solraria.kaas.library.c.SessionState sessionState();

    com.solraria.kaas.library.c.SessionCredentials credentials();

    @Component.Builder
    interface Builder {
        @BindsInstance
        Builder context(Context context);

        /**
         * Settings is read by the pushController, timeoutCall and retryNumber providers.
         */
        @BindsInstance
        Builder settings(KAAS.Settings settings);

        /**
         * Consumed here only by the kaasBleClient provider, which wraps it once per graph.
         */
        @BindsInstance
        Builder rxBleClient(RxBleClient rxBleClient);

        KaasGraph build();
    }

    @Module
    abstract class Bindings {

        /* Secure session: handshake timeout and retries, and how long fetched key material stays cached. */
        private static final int TLS_HANDSHAKE_TIMEOUT_SECONDS = 10;
        /**
         * These five values are passed with their TimeUnits, in order, to SecurityControllerImpl,
         * except the vault validity.
         */
        private static final int TLS_HANDSHAKE_RETRIES = 2;
        private static final int TLS_HANDSHAKE_RETRY_DELAY_MILLIS = 500;
        private static final int KEY_MATERIAL_CACHE_SECONDS = 5;
        /**
         * Goes to SecurityGraph.init, not to the controller's constructor.
         */
        private static final int VAULT_KEY_VALIDITY_SECONDS = 30;

        @Binds
        abstract RestApi restApi(com.solraria.kaas.core.repository.net.RestClient restApi);

        @Binds
        @Named("RabbitVehicleDataController")
        abstract com.solraria.kaas.library.internal.b.VehicleDataController rabbitVehicleDataController(VehicleDataSynthesizer controller);

        @Binds
        @Named("MouseVehicleDataController")
        abstract com.solraria.kaas.library.internal.b.VehicleDataController mouseVehicleDataController(com.solraria.kaas.library.internal.b.MouseVehicleDataController controller);

        @Provides
        @Singleton
        static SecurityController securityController(Context context) {
            // SecurityGraph is initialised before the controller is constructed, and @Singleton
            // makes both steps run once per graph.
            com.solraria.kaas.core.security.e.c.SecurityGraph.init(context, VAULT_KEY_VALIDITY_SECONDS);
            return new com.solraria.kaas.core.security.d.SecurityControllerImpl(context,
                    TLS_HANDSHAKE_TIMEOUT_SECONDS, TimeUnit.SECONDS,
                    TLS_HANDSHAKE_RETRIES, TLS_HANDSHAKE_RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS,
                    KEY_MATERIAL_CACHE_SECONDS, TimeUnit.SECONDS);
        }

        @Provides
        @Singleton
        static RepositoryDatabase repositoryDatabase(Context context) {
            // The shared INSTANCE is initialised with the context before its database is read.
            RepositoryDatabaseInstance.INSTANCE.init(context);
            return RepositoryDatabaseInstance.INSTANCE.getRepositoryDatabase();
        }

        @Provides
        @Singleton
        static KaasBleClient kaasBleClient(RxBleClient rxBleClient) {
            return new KaasBleClient(rxBleClient);
        }

        /**
         * Unscoped, so each injection builds a new PushController from the pushToken held in
         * Settings at that moment.
         */
        @Provides
        static PushController pushController(KAAS.Settings settings) {
            return new PushController(settings.pushToken);
        }

        @Provides
        @Named("timeout_call")
        static long timeoutCall(KAAS.Settings settings) {
            return settings.backendTimeoutMillis;
        }

        @Provides
        @Named("retry_number")
        static int retryNumber(KAAS.Settings settings) {
            return settings.backendRetries;
        }

        /**
         * Only calls that could not reach the backend are tried again.
         */
        @Provides
        static List<Throwable> retryableExceptions() {
            // Unscoped, so every injection gets a new list holding a new exception instance.
            return Collections.singletonList(new NetworkConnectionException(null));
        }

        @Provides
        static HttpLogLevel httpLogLevel() {
            // Fixed level that does not depend on Settings.
            return HttpLogLevel.BASIC;
        }

        @Provides
        static CertificatePinner certificatePinner() {
            return new CertificatePinner(null);
        }
    }
}
