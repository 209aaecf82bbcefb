/*
 * Tests RestClient directly against a local BackendServer. The areas covered are error mapping and
 * retry counts, the internet connection checker under Robolectric's ConnectivityManager shadow,
 * parcelling of the client and of VirtualKeyCache, and key creation and update through
 * VirtualKeyRepositoryImpl. Each test gets a fresh server with car-1 registered in setUp and
 * stopped in tearDown. Most tests open their own session through BackendSession.open with their
 * own retry count and retryable list. The error helper subscribes to a Single and returns its
 * first error after waiting up to 30 seconds.
 */
package com.solraria.kaas.core.repository.net;

import static com.solraria.kaas.core.repository.BackendSession.io;
import static com.solraria.kaas.core.repository.BackendSession.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Parcel;

import com.solraria.kaas.core.repository.BackendSession;
import com.solraria.kaas.core.repository.CertificatePinner;
import com.solraria.kaas.core.repository.HttpLogLevel;
import com.solraria.kaas.core.repository.RepositoryDatabaseInstance;
import com.solraria.kaas.core.repository.cache.VirtualKeyCache;
import com.solraria.kaas.core.repository.data.a.VirtualKeyRepositoryImpl;
import com.solraria.kaas.core.repository.entity.VirtualKey;
import com.solraria.kaas.core.repository.exception.ApiException;
import com.solraria.kaas.core.repository.exception.ApiUnauthorizedException;
import com.solraria.kaas.core.repository.exception.NetworkConnectionException;
import com.solraria.kaas.core.repository.net.c.EcuMessageMapper;
import com.solraria.kaas.core.repository.net.c.RtcSyncMapper;
import com.solraria.kaas.core.repository.net.c.VirtualKeyMapper;
import com.solraria.kaas.core.repository.net.internet.InternetConnectionChecker;
import com.solraria.kaas.core.repository.net.internet.InternetConnectionState;
import com.solraria.kaas.core.repository.net.request.CreateVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.net.request.UpdateClientDeviceJsonRequest;
import com.solraria.kaas.core.repository.net.request.UpdateVirtualKeyJsonRequest;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start();
        server.registerVehicle("car-1", "KAAS-1", "MOUSE", "AQID", 2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void errorsAreMappedAndRetried() {
        // The retryNumber is 2 and the retryable list is empty; the assertions below show that an
        // empty list lets every error be retried.
        RestClient restApi = BackendSession.open(server, 2, new ArrayList<>());
        // The one registered vehicle yields one key, which shows that the session works before any
        // failure is injected.
        assertEquals(1, io(restApi.getVirtualKeys()).size());

        // an HTTP error is an ApiException, tried retryNumber more times when every error is retryable
        server.failWith(500);
        int calls = server.requestCount();
        assertEquals(ApiException.class, error(restApi.getVirtualKeys()).getClass());
        // The expected three requests are the first attempt plus the two retries from retryNumber.
        assertEquals(calls + 3, server.requestCount());
        // ... and once when only other errors are
        RestClient picky = BackendSession.open(server, 2, Collections.singletonList(new NetworkConnectionException(null)));
        calls = server.requestCount();
        assertEquals(ApiException.class, error(picky.getServerTime()).getClass());
        assertEquals(calls + 1, server.requestCount());
        server.failWith(0);

        // This client has log level NONE, a null retryable list, a null pinner and credentials the
        // server does not know, so the backend rejects it.
        RestClient stranger = new RestClient(new VirtualKeyMapper(), new EcuMessageMapper(), new RtcSyncMapper(),
                5000L, 0, null, HttpLogLevel.NONE, null);
        stranger.setAuthentication("nobody", "nothing");
        stranger.baseUrl(server.baseUrl());
        assertEquals(ApiUnauthorizedException.class, error(stranger.getVirtualKeys()).getClass());

        // a failed connection is a NetworkConnectionException, whether the backend still answers its probe or not
        server.dropConnections(true);
        assertEquals(NetworkConnectionException.class, error(restApi.getVirtualKeys()).getClass());
        server.dropConnections(false);
        assertEquals(1, io(restApi.getVirtualKeys()).size());
        // With the server stopped, picky still ends in NetworkConnectionException, the type it
        // retries.
        server.stop();
        assertEquals(NetworkConnectionException.class, error(picky.getEcuMessages("car-1")).getClass());
    }

    @Test
    public void internetConnectionCheckerProbesTheUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a device on a network with Internet capability
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        // The active network gets a capability set with NET_CAPABILITY_INTERNET, and the checker
        // probes server.baseUrl().
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        InternetConnectionChecker checker = new InternetConnectionChecker(context, new InternetCheckSpec(server.baseUrl(), 2000));
        // The first check reports CONNECTED while the server answers the probe URL.
        assertEquals(InternetConnectionState.CONNECTED, checker.getInternetConnectionState().blockingGet());

        // with Wi-Fi and mobile data up, losing Wi-Fi leaves the device connected; losing both does not
        TestObserver<InternetConnectionState> states = checker.getInternetConnectionObservable().test();
        // The loop polls every 10 ms for at most 5 seconds until the shadow reports a registered
        // callback.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(connectivityManager).getNetworkCallbacks().isEmpty()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivityManager).getNetworkCallbacks().iterator().next();
        // Two distinct networks, numbered 1 and 2, stand for Wi-Fi and mobile data.
        Network wifi = ShadowNetwork.newInstance(1);
        Network mobile = ShadowNetwork.newInstance(2);
        callback.onAvailable(wifi);
        callback.onAvailable(mobile);
        callback.onLost(wifi);
        // Only the one CONNECTED value is emitted: losing Wi-Fi while mobile is still up does not
        // change the state.
        states.assertValues(InternetConnectionState.CONNECTED);
        callback.onLost(mobile);
        // Losing the last network adds exactly one NOT_CONNECTED.
        states.assertValues(InternetConnectionState.CONNECTED, InternetConnectionState.NOT_CONNECTED);
        states.dispose();
        int closedPort;
        // The socket binds an ephemeral loopback port and is closed at once, leaving a port number
        // with nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // The probe to that closed port fails, so the state is NOT_CONNECTED even though the
        // network still reports Internet capability.
        assertEquals(InternetConnectionState.NOT_CONNECTED,
                new InternetConnectionChecker(context, new InternetCheckSpec("https://127.0.0.1:" + closedPort + "/", 2000)).getInternetConnectionState().blockingGet());
    }

    @Test
    public void parcelledRestClientAndKeyCacheStillWork() {
        RepositoryDatabaseInstance.INSTANCE.init(RuntimeEnvironment.getApplication());
        RestClient restApi = BackendSession.open(server, 1, Collections.singletonList(new NetworkConnectionException(null)));
        VirtualKeyCache cache = new VirtualKeyCache(RepositoryDatabaseInstance.INSTANCE.getRepositoryDatabase());
        Parcel parcel = Parcel.obtain();
        // The client and the cache are written to one parcel and must be read back in that same
        // order after rewinding to position 0.
        parcel.writeParcelable(restApi, 0);
        cache.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // readParcelable needs a class loader that can resolve RestClient.
        RestApi restApiCopy = parcel.readParcelable(RestClient.class.getClassLoader());
        VirtualKeyCache cacheCopy = VirtualKeyCache.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after both objects have been read from it.
        parcel.recycle();

        // the copy still carries the base URL and the session's credentials
        run(() -> cache.putVirtualKeys(io(restApiCopy.getVirtualKeys())));
        // The copied cache sees that key because both caches work on the same database.
        assertEquals(1, io(cacheCopy.getVirtualKeys().firstOrError()).size());
        // Evicting through the copy empties the original, which shows again that they share
        // storage.
        run(cacheCopy::evictAll);
        assertTrue(io(cache.getVirtualKeys().firstOrError()).isEmpty());
    }

    @Test
    public void keysAreCreatedAndUpdatedIntoTheCacheAndTheDeviceAndBackendKeyAreReached() throws Exception {
        RepositoryDatabaseInstance.INSTANCE.init(RuntimeEnvironment.getApplication());
        RestClient restApi = BackendSession.open(server, 0, new ArrayList<>());
        VirtualKeyCache cache = new VirtualKeyCache(RepositoryDatabaseInstance.INSTANCE.getRepositoryDatabase());
        // The repository writes the results of create and update calls into the cache as well as
        // returning them.
        VirtualKeyRepositoryImpl repository = new VirtualKeyRepositoryImpl(restApi, cache);

        VirtualKey created = io(repository.createVirtualKey(new CreateVirtualKeyJsonRequest("car-1")));
        assertEquals("car-1", created.getSharedDeviceId());
        VirtualKey updated = io(repository.updateVirtualKey(new UpdateVirtualKeyJsonRequest("integrator-1", created.getId(), "LOCK")));
        assertEquals("LOCK", updated.getClientDeviceActionsAllowed());
        // The key is read back from the cache with the created key's id and online flag, which
        // shows the update was stored with the same serial number.
        VirtualKey cached = io(cache.getVirtualKey(created.getId(), created.isFlagClientDevicePublicKeyOnline()));
        assertEquals("LOCK", cached.getClientDeviceActionsAllowed());
        assertEquals(updated.getSerialNumber(), cached.getSerialNumber());
        // Creating a key for an unregistered device fails with ApiException; with retryNumber 0
        // this is a single request.
        assertEquals(ApiException.class, error(repository.createVirtualKey(new CreateVirtualKeyJsonRequest("nowhere"))).getClass());

        // the body is logged: a lone percent sign in it costs the log line, not the request
        assertTrue(io(restApi.updateClientDevice(new UpdateClientDeviceJsonRequest("push-2%"))));
        // The server records the token unchanged, percent sign included.
        assertEquals(Collections.singletonList("push-2%"), server.pushProviderTokens());
        String backendKey = io(restApi.getMiddlewarePublicKey()).getPublicKey();
        // generatePublic throws unless the backend key is a valid X.509-encoded EC public key, so
        // this line is itself the assertion.
        KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(backendKey)));
    }

    /**
     * awaitDone bounds the wait at 30 seconds; errors().get(0) throws if the Single succeeded
     * instead of failing.
     */
    private static Throwable error(Single<?> single) {
        return single.test().awaitDone(30, TimeUnit.SECONDS).errors().get(0);
    }
}
