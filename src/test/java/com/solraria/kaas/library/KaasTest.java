/*
 * Drives the KAAS SDK facade end to end under Robolectric, with a BackendServer, a FakeRxBleClient
 * radio and three simulated vehicles built fresh for each test in setUp. Most tests go through the
 * helpers in a fixed order: openSession creates a request token, has the backend answer it and
 * opens the session; select then picks a key by shared device id; connect then links to that
 * vehicle. The shared fields hold the backend, radio, vehicles and the current KAAS instance,
 * which some tests replace with a newly initialized one. Failures are checked by assertFails and
 * assertConnectFails, which block on the reactive form of a call and match the error's class.
 */
package com.solraria.kaas.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.polidea.rxandroidble2.RxBleClient;
import com.solraria.kaas.core.repository.RepositoryDatabaseInstance;
import com.solraria.kaas.core.repository.cache.EcuCommandCache;
import com.solraria.kaas.core.repository.cache.EcuMessageCache;
import com.solraria.kaas.core.repository.cache.VirtualKeyCache;
import com.solraria.kaas.core.repository.cache.database.RepositoryDatabase;
import com.solraria.kaas.core.repository.entity.EcuCommand;
import com.solraria.kaas.core.security.d.a.KeyMaterialStore;
import com.solraria.kaas.core.security.exception.SecurityException;
import com.solraria.kaas.library.e.ConnectVehicle;
import com.solraria.kaas.library.exception.SessionClosedException;
import com.solraria.kaas.library.exception.VirtualKeyException;
import com.solraria.kaas.library.exception.ble.KaaSBleAuthenticationException;
import com.solraria.kaas.library.exception.ble.KaaSBleConnectionTimeoutException;
import com.solraria.kaas.library.exception.ble.KaaSBleNotConnectedException;
import com.solraria.kaas.library.exception.ble.KaaSBleScanDeviceNotFoundException;
import com.solraria.kaas.library.exception.ble.KaaSBleTimeSyncException;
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
import com.solraria.kaas.library.external.SynthesisChangedOptions;
import com.solraria.kaas.library.external.SynthesisChangedRequest;
import com.solraria.kaas.library.external.SynthesisRequest;
import com.solraria.kaas.library.external.SynthesisResponse;
import com.solraria.kaas.library.external.UserAuthenticationController;
import com.solraria.kaas.library.external.VirtualKey;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subscribers.TestSubscriber;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;
import standin.keystore.AndroidKeyStoreProvider;
import standin.vehicle.FakeRxBleClient;
import standin.vehicle.Vehicle;
import standin.xamarin.ManagedRuntime;

/**
 * Every SDK call through the facade, against the backend and vehicle stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class KaasTest {

    /**
     * Robolectric's application context, used by every KAAS.initialize call and by the keystore
     * object one test builds directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private FakeRxBleClient radio;
    /**
     * One vehicle per Vehicle.Module; mouse allows only LOCK, which the command test relies on to
     * get NOT_ALLOWED for UNLOCK.
     */
    private Vehicle rabbit;
    private Vehicle mouse;
    private Vehicle rckTwo;
    /**
     * Some tests reassign this field, so helpers always read it rather than keeping their own
     * copy.
     */
    private KAAS kaas;

    @Before
    public void setUp() throws Exception {
        // Installed before KAAS.initialize below, so the provider is in place for any key work
        // done from then on.
        AndroidKeyStoreProvider.install();
        // start() returns the server itself, which lets it be assigned in one step; tearDown stops
        // it.
        backend = new BackendServer().start();
        radio = new FakeRxBleClient();
        rabbit = vehicle("rabbit", Vehicle.Module.RABBIT, Command.LOCK, Command.UNLOCK);
        mouse = vehicle("mouse", Vehicle.Module.MOUSE, Command.LOCK);
        rckTwo = vehicle("rck2", Vehicle.Module.RCK_2, Command.LOCK, Command.UNLOCK);
        // The push token "push-1" is what the lock-screen test later reads back from the token's
        // pushProviderToken field.
        kaas = KAAS.initialize(context, new KAAS.Settings().pushToken("push-1"), radio);
    }

    @After
    public void tearDown() {
        // Only the backend needs stopping; the radio, vehicles and SDK instance are rebuilt by the
        // next setUp.
        backend.stop();
    }

    /**
     * Registers one vehicle with both sides under matching names: the radio advertises "KAAS-" +
     * id, and the backend records the same name, the module name and the vehicle's public key
     * under id. For example, vehicle("mouse", MOUSE, LOCK) yields a one-element command array and
     * the name "KAAS-mouse".
     */
    private Vehicle vehicle(String id, Vehicle.Module module, Command... allowed) {
        // addVehicle takes raw ints, so each allowed Command is reduced to its getValue().
        int[] commands = new int[allowed.length];
        for (int i = 0; i < allowed.length; i++) {
            commands[i] = allowed[i].getValue();
        }
        Vehicle vehicle = radio.addVehicle("KAAS-" + id, module, commands);
        backend.registerVehicle(id, "KAAS-" + id, module.name(), vehicle.publicKey(), 1);
        return vehicle;
    }

    /**
     * Requests a token without a lock screen (false), has the backend sign a response for it, and
     * asserts the session opened. It returns the first emitted key list, one key per registered
     * vehicle unless a test adds more.
     */
    private List<VirtualKey> openSession() throws Throwable {
        String token = kaas.createSessionRequestToken(false).sync().getToken();
        assertEquals(OpenSessionResult.SUCCESSFUL, kaas.openSession(backend.responseToken(token)).sync());
        return kaas.getVirtualKeys().reactivex().blockingFirst();
    }

    /**
     * Looks the key up in the current list by shared device id and selects it. The AssertionError
     * names the missing id, so a mistyped id fails clearly instead of returning null.
     */
    private VirtualKey select(String sharedDeviceId) throws Throwable {
        for (VirtualKey key : kaas.getVirtualKeys().reactivex().blockingFirst()) {
            if (key.getSharedDeviceId().equals(sharedDeviceId)) {
                return kaas.selectVirtualKey(new SelectVirtualKeyRequest(key)).sync();
            }
        }
        throw new AssertionError("no key for " + sharedDeviceId);
    }

    /**
     * The connection lasts while its stream is subscribed; cache() keeps it until a disconnect.
     */
    private Flowable<ConnectionResult> connect(String sharedDeviceId) throws Throwable {
        // connectVehicle works on the selected key, so selection must happen first.
        select(sharedDeviceId);
        Flowable<ConnectionResult> connection = kaas.connectVehicle(new ConnectVehicle.ConnectParams.Builder()
                .timeout(15, TimeUnit.SECONDS).build()).reactivex().cache();
        assertEquals(ConnectionResult.SUCCESSFUL, connection.blockingFirst());
        return connection;
    }

    /** Polls until the condition holds or timeoutMillis have passed; the caller asserts what follows. */
    private static void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The condition is evaluated before the deadline on every round and then every 10 ms, so a
        // condition with side effects, such as the one that advances the TestScheduler, runs at
        // least once.
        for (long end = System.currentTimeMillis() + timeoutMillis; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    /**
     * Callable.reactivex() gives either a Flowable, whose first item is awaited, or a Single,
     * which is read with blockingGet; either way the call's error is rethrown here.
     */
    private static void assertFails(Class<? extends Throwable> expected, Callable<?, ?> call) {
        try {
            Object rx = call.reactivex();
            if (rx instanceof Flowable) {
                ((Flowable<?>) rx).blockingFirst();
            } else {
                ((io.reactivex.Single<?>) rx).blockingGet();
            }
            // The AssertionError from fail is caught below as well; it is not an instance of
            // expected, so assertTrue then fails with its text as the message.
            fail("expected " + expected.getSimpleName());
        } catch (Throwable throwable) {
            // isInstance means subclasses of expected also pass.
            assertTrue(throwable.toString(), expected.isInstance(throwable));
        }
    }

    @Test
    public void sessionRequestTokenCarriesTheDeviceKeysAndAsksForALockScreenWhenNeeded() throws Throwable {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // One-element arrays let the anonymous controller below change these counters while
        // staying effectively final.
        int[] lockScreenRequests = {0};
        int[] cancellations = {0};
        kaas = KAAS.initialize(context, new KAAS.Settings().pushToken("push-1").userAuthenticationController(
                new UserAuthenticationController() {
                    @Override
                    public Flowable<Boolean> requestUserAuthentication() {
                        return Flowable.just(true);
                    }

                    @Override
                    public Flowable<Boolean> requestSecureLockScreen() {
                        // the first request is left unanswered
                        if (lockScreenRequests[0]++ == 0) {
                            // never() keeps the first request pending, so only the two-minute
                            // timeout can end it.
                            return Flowable.never();
                        }
                        // The device is marked secure only on the second request, so that request
                        // succeeds and no further one is needed.
                        shadowOf(keyguard).setIsDeviceSecure(true);
                        return Flowable.just(true);
                    }

                    @Override
                    public void requestCancelAuthentication() {
                        // The test expects exactly one cancellation, caused by the timed-out first
                        // request.
                        cancellations[0]++;
                    }
                }), radio);

        // after two minutes without an answer the request is cancelled and the token fails
        TestScheduler clock = new TestScheduler();
        // Routes the computation scheduler to a TestScheduler, so a timeout scheduled there runs
        // on virtual time that the test advances by hand.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            TestObserver<SessionRequest> unanswered = kaas.createSessionRequestToken(true).reactivex().test();
            // Each poll runs whatever is due on the virtual clock, until the first lock-screen
            // request has arrived or 5 s have passed.
            waitUntil(() -> {
                clock.triggerActions();
                return lockScreenRequests[0] == 1;
            }, 5000);
            // Advancing by two minutes fires the timeout; the observer then ends with
            // TimeoutException.
            clock.advanceTimeBy(2, TimeUnit.MINUTES);
            unanswered.awaitDone(5, TimeUnit.SECONDS).assertError(TimeoutException.class);
            assertEquals(1, cancellations[0]);
        } finally {
            // Reset in finally so later code and tests get the real computation scheduler even if
            // an assertion failed.
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }

        // This second request raises the lock-screen count to 2 and finds the device secure, so
        // the token is returned.
        String token = kaas.createSessionRequestToken(true).sync().getToken();

        // The token is a "1$" version prefix followed by Base64 JSON, which is decoded the same
        // way as in decode().
        assertTrue(token.startsWith("1$"));
        JsonObject json = new Gson().fromJson(new String(Base64.decode(token.substring(2), Base64.DEFAULT),
                StandardCharsets.UTF_8), JsonObject.class);
        assertEquals(1, json.get("version").getAsInt());
        assertEquals("push-1", json.get("pushProviderToken").getAsString());
        // Both keys must parse as X.509-encoded EC public keys; generatePublic throws otherwise,
        // which fails the test.
        for (String key : new String[]{"onlinePublicKey", "offlinePublicKey"}) {
            KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                    Base64.decode(json.get(key).getAsString(), Base64.DEFAULT)));
        }
        // Two requests in all: the unanswered one and the one that marked the device secure.
        assertEquals(2, lockScreenRequests[0]);
    }

    @Test
    public void openSessionChecksTheTokenAndStoresTheBackend() throws Throwable {
        // A correctly framed token whose JSON is empty gives INVALID_SESSION_RESPONSE_TOKEN, while
        // an unknown "2$" prefix gives UNKNOWN_ERROR instead.
        assertEquals(OpenSessionResult.INVALID_SESSION_RESPONSE_TOKEN, kaas.openSession(
                "1$" + Base64.encodeToString("{}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).sync());
        assertEquals(OpenSessionResult.UNKNOWN_ERROR, kaas.openSession("2$e30=").sync());
        // Neither rejected token opened a session.
        assertFails(SessionClosedException.class, kaas.getVirtualKeys());

        // Three vehicles were registered in setUp, so three keys come back.
        assertEquals(3, openSession().size());
        // a new instance of the SDK goes on with the stored session
        kaas = KAAS.initialize(context, new KAAS.Settings(), radio);
        // No openSession here, and the settings carry no push token, yet the keys are still
        // readable.
        assertEquals(3, kaas.getVirtualKeys().reactivex().blockingFirst().size());
    }

    @Test
    public void closeSessionDisconnectsAndForgetsTheSession() throws Throwable {
        openSession();
        // A queued ECU message is delivered while connecting, which leaves one row in the message
        // cache.
        backend.addEcuMessage("rabbit", new byte[]{7});
        connect("rabbit");
        // The command cache is written directly on the same database singleton, off the test
        // thread through the io scheduler, and awaited.
        EcuCommandCache commands = new EcuCommandCache(RepositoryDatabaseInstance.INSTANCE.getRepositoryDatabase());
        Completable.fromAction(() -> commands.putEcuCommands(new EcuCommand("rabbit", "AQ=="))).subscribeOn(Schedulers.io()).blockingAwait();
        // The rows are 3 keys, 1 ECU message and 1 ECU command.
        assertEquals(Arrays.asList(3, 1, 1), cachedRows());
        KeyMaterialStore keyStore = new KeyMaterialStore(context);
        // Precondition for the reset check below: key material exists before the close.
        assertFalse(keyStore.read(KeyMaterialStore.KeyMaterialType.EcuCommandPrivate).isEmpty());

        assertTrue(kaas.closeSession().sync());

        // The vehicle's link log ends in "closed", so closing the session also ended the
        // connection.
        assertEquals("closed", rabbit.links().get(rabbit.links().size() - 1));
        // All three caches are emptied.
        assertEquals(Arrays.asList(0, 0, 0), cachedRows());
        // the security state is reset: the device's key material is gone
        assertTrue(keyStore.read(KeyMaterialStore.KeyMaterialType.EcuCommandPrivate).isEmpty());
        assertFails(SessionClosedException.class, kaas.getVirtualKeys());
        assertFails(SessionClosedException.class, kaas.selectVirtualKey(new SelectVirtualKeyRequest("x")));
    }

    /** The rows of the key, ECU message and ECU command caches. */
    private static List<Integer> cachedRows() {
        // The rows are returned in the order keys, ECU messages, ECU commands; the command cache
        // read is subscribed on the io scheduler.
        RepositoryDatabase database = RepositoryDatabaseInstance.INSTANCE.getRepositoryDatabase();
        return Arrays.asList(new VirtualKeyCache(database).getVirtualKeys().blockingFirst().size(),
                new EcuMessageCache(database).getAllEcuMessages().blockingFirst().size(),
                new EcuCommandCache(database).getEcuCommands().subscribeOn(Schedulers.io()).blockingGet().size());
    }

    @Test
    public void virtualKeysAreVerifiedAgainstTheBackendKey() throws Throwable {
        // a key to no shared device is verified with the other parts
        backend.registerVehicle(null, "KAAS-spare", "RABBIT", rabbit.publicKey(), 1);
        List<VirtualKey> keys = openSession();
        // Three vehicles from setUp plus the spare one.
        assertEquals(4, keys.size());
        // The allowed actions come back as a comma-joined string of command names.
        assertEquals("LOCK,UNLOCK", keys.get(0).getActionsAllowed());

        // A session whose backend key is another one than the signer's rejects the whole list.
        BackendServer other = new BackendServer().start();
        // A genuine response token from this backend is decoded, and its backendPublicKey is
        // replaced by the key from a second server's response. The token is still accepted, so the
        // mismatch only shows when the keys are fetched.
        JsonObject forged = decode(backend.responseToken(kaas.createSessionRequestToken(false).sync().getToken()));
        forged.addProperty("backendPublicKey", decode(other.responseToken(kaas.createSessionRequestToken(false)
                .sync().getToken())).get("backendPublicKey").getAsString());
        // The second server is needed only until its key has been read.
        other.stop();
        assertEquals(OpenSessionResult.SUCCESSFUL, kaas.openSession("1$" + Base64.encodeToString(
                forged.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).sync());
        try {
            // The SecurityException surfaces from the blocking fetch, not from openSession.
            kaas.getVirtualKeys().reactivex().blockingFirst();
            fail();
        } catch (SecurityException expected) {
            assertEquals("Invalid virtual key signature", expected.getMessage());
        }
    }

    private static JsonObject decode(String token) {
        // Drops the two-character version prefix, then parses the Base64 body as JSON.
        return new Gson().fromJson(new String(Base64.decode(token.substring(2), Base64.DEFAULT),
                StandardCharsets.UTF_8), JsonObject.class);
    }

    @Test
    public void selectVirtualKeyChecksTheKeyAndDisconnectsOnSwitch() throws Throwable {
        List<VirtualKey> keys = openSession();
        // The cast picks the String constructor; a null id is rejected with
        // IllegalArgumentException rather than VirtualKeyException.
        assertFails(IllegalArgumentException.class, kaas.selectVirtualKey(new SelectVirtualKeyRequest((String) null)));
        // A well-formed id that matches no key gives VirtualKeyException.
        assertFails(VirtualKeyException.class, kaas.selectVirtualKey(new SelectVirtualKeyRequest("unknown")));
        // Selecting by id returns the selected key itself.
        assertEquals(keys.get(1).getId(), kaas.selectVirtualKey(new SelectVirtualKeyRequest(keys.get(1).getId())).sync().getId());

        connect("rabbit");
        // Selecting the key that is already connected keeps the connection.
        select("rabbit");
        assertTrue(kaas.isVehicleConnected().sync());
        // Switching to another key closes rabbit's link.
        select("rck2");
        assertEquals("closed", rabbit.links().get(rabbit.links().size() - 1));
    }

    @Test
    public void revokeVirtualKeyAndAnUnauthorisedBackendClosesTheSession() throws Throwable {
        String id = openSession().get(0).getId();
        // The first revocation succeeds; repeating it for the same id gives REVOCATION_FAILED
        // rather than an error.
        assertEquals(RevokeVirtualKeyResult.OK, kaas.revokeVirtualKey(new RevokeVirtualKeyRequest(id)).sync());
        assertEquals(RevokeVirtualKeyResult.REVOCATION_FAILED, kaas.revokeVirtualKey(new RevokeVirtualKeyRequest(id)).sync());
        assertTrue(backend.revokedKeyIds().contains(id));

        // The backend now answers 401, which closes the session, so even the connection-state
        // query fails afterwards.
        backend.failWith(401);
        assertFails(SessionClosedException.class, kaas.revokeVirtualKey(new RevokeVirtualKeyRequest(id)));
        assertFails(SessionClosedException.class, kaas.isVehicleConnected());
    }

    @Test
    public void scanVehicleSeesOnlyVehiclesInRange() throws Throwable {
        openSession();
        select("mouse");
        // Out of range, a shorter 500 ms scan ends with NOT_VISIBLE rather than an error.
        assertEquals(ScanResult.VISIBLE, kaas.scanVehicle(3, TimeUnit.SECONDS).sync());
        mouse.setInRange(false);
        assertEquals(ScanResult.NOT_VISIBLE, kaas.scanVehicle(500, TimeUnit.MILLISECONDS).sync());
    }

    @Test
    public void connectVehicleSynchronisesTheVehicleAndForwardsItsCommands() throws Throwable {
        openSession();
        backend.addEcuMessage("rabbit", new byte[]{7, 7});
        // Moving the vehicle's clock back an hour makes connect resynchronise it to within 60 s of
        // real time.
        rabbit.shiftClock(-3600);
        connect("rabbit");
        assertEquals(1, rabbit.ecuMessages().size());
        assertTrue(Math.abs(rabbit.clock() - System.currentTimeMillis() / 1000) < 60);

        // The ECU command from this unlock reaches the backend asynchronously, so the test waits
        // for it for up to 20 s.
        assertEquals(CommandResult.SUCCESSFUL, kaas.sendCommand(Command.UNLOCK, 5).sync());
        waitUntil(() -> !backend.receivedEcuCommands("rabbit").isEmpty(), 20000);
        assertEquals(1, backend.receivedEcuCommands("rabbit").size());

        // Connecting to rck2 while rabbit is connected still ends connected.
        connect("rck2");
        assertTrue(kaas.isVehicleConnected().sync());

        rckTwo.setInRange(false);
        // With rck2 out of range, a 1 s connect fails with scan-not-found.
        assertConnectFails(KaaSBleScanDeviceNotFoundException.class, 1);
    }

    @Test
    public void anIdleConnectionSendsEachEcuMessageOnceAndCallsNoBackend() throws Throwable {
        openSession();
        backend.addEcuMessage("rabbit", new byte[]{7, 7});
        connect("rabbit");
        // the watch that starts after the authentication fetches twice; wait until the calls stop
        int calls = backend.requestCount();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
            int now = backend.requestCount();
            if (now == calls) {
                break;
            }
            calls = now;
        }
        // After that, the count must stay unchanged for another 3 s.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(500);
            assertEquals(calls, backend.requestCount());
        }
        // The message was sent to the vehicle once, however often the messages were fetched.
        assertEquals(1, rabbit.ecuMessages().size());

        // a message the backend gets later reaches the vehicle the next time the messages are fetched
        backend.addEcuMessage("rabbit", new byte[]{8});
        // The key fetch triggers the message fetch, and the new message is then awaited for up to
        // 10 s.
        kaas.getVirtualKeys().reactivex().blockingFirst();
        waitUntil(() -> rabbit.ecuMessages().size() >= 2, 10000);
        assertEquals(2, rabbit.ecuMessages().size());
    }

    @Test
    public void connectVehicleMapsWhatGoesWrongToItsBleErrors() throws Throwable {
        // The impostor has its own key pair, but the backend holds rabbit's public key for it, so
        // authentication fails.
        Vehicle impostor = radio.addVehicle("KAAS-impostor", Vehicle.Module.RABBIT, 1);
        backend.registerVehicle("impostor", "KAAS-impostor", "RABBIT", rabbit.publicKey(), 1);
        openSession();
        select("impostor");
        assertConnectFails(KaaSBleAuthenticationException.class, 10);
        assertFalse(kaas.isVehicleConnected().sync());

        select("rabbit");
        rabbit.shiftClock(-3600);
        // With the backend dropping connections, the hour-old vehicle clock cannot be
        // synchronised; the error arrives wrapped, so its cause is checked.
        backend.dropConnections(true);
        TestSubscriber<ConnectionResult> unsynchronised = kaas.connectVehicle(new ConnectVehicle.ConnectParams.Builder()
                .timeout(10, TimeUnit.SECONDS).build()).reactivex().test();
        unsynchronised.awaitDone(15, TimeUnit.SECONDS);
        unsynchronised.assertError(error -> error.getCause() instanceof KaaSBleTimeSyncException);

        backend.dropConnections(false);
        // A 3 s response delay exceeds the 1 s connect timeout below.
        rabbit.setResponseDelay(3000);
        assertConnectFails(KaaSBleConnectionTimeoutException.class, 1);
        // The impostor's first link entry is "open": its failure came after the link was made.
        assertEquals("open", impostor.links().get(0));
    }

    /**
     * timeoutSeconds is the connect timeout; the wait for the outcome is a fixed 15 s, so every
     * value used here must stay below it.
     */
    private void assertConnectFails(Class<? extends Throwable> expected, int timeoutSeconds) {
        TestSubscriber<ConnectionResult> connection = kaas.connectVehicle(new ConnectVehicle.ConnectParams.Builder()
                .timeout(timeoutSeconds, TimeUnit.SECONDS).build()).reactivex().test();
        connection.awaitDone(15, TimeUnit.SECONDS);
        connection.assertError(expected);
    }

    @Test
    public void disconnectVehicleDropsTheLink() throws Throwable {
        openSession();
        connect("mouse");
        // A second disconnect finds nothing connected and fails.
        assertTrue(kaas.disconnectVehicle().sync());
        assertEquals("closed", mouse.links().get(mouse.links().size() - 1));
        assertFails(KaaSBleNotConnectedException.class, kaas.disconnectVehicle());
    }

    @Test
    public void sendCommandRunsThroughTheSecureSession() throws Throwable {
        openSession();
        select("rabbit");
        // Selecting a key does not connect, so sending fails until connect is called.
        assertFails(KaaSBleNotConnectedException.class, kaas.sendCommand(Command.UNLOCK, 5));
        connect("rabbit");
        assertEquals(CommandResult.SUCCESSFUL, kaas.sendCommand(Command.UNLOCK, 5).sync());
        assertFalse(rabbit.isLocked());
        assertEquals(CommandResult.SUCCESSFUL, kaas.sendCommand(Command.LOCK, 5).sync());
        assertTrue(rabbit.isLocked());

        connect("mouse");
        // mouse allows only LOCK, so UNLOCK is refused and the vehicle stays locked.
        assertEquals(CommandResult.NOT_ALLOWED, kaas.sendCommand(Command.UNLOCK, 5).sync());
        assertTrue(mouse.isLocked());
    }

    @Test
    public void connectionStateIsQueriedAndFollowed() throws Throwable {
        // Even the state query needs an open session.
        assertFails(SessionClosedException.class, kaas.isVehicleConnected());
        openSession();
        select("rabbit");
        assertFalse(kaas.isVehicleConnected().sync());
        TestSubscriber<BleConnectionState> states = kaas.connectionStateChanged().reactivex().test();
        // the current state comes first, once the stream follows the vehicle
        states.awaitCount(1);
        connect("rabbit");
        assertTrue(kaas.isVehicleConnected().sync());
        // The vehicle drops the link from its side.
        rabbit.drop();
        // Only the first state, some CONNECTED state and the last state are asserted; the states
        // in between are not fixed.
        states.awaitCount(4);
        states.assertValueAt(0, BleConnectionState.DISCONNECTED);
        assertTrue(states.values().contains(BleConnectionState.CONNECTED));
        assertEquals(BleConnectionState.DISCONNECTED, states.values().get(states.valueCount() - 1));
        states.dispose();
    }

    @Test
    public void bluetoothStateIsFollowed() throws Throwable {
        // Before a session, the stream ends with SessionClosedException instead of emitting.
        TestSubscriber<BluetoothState> closed = kaas.bluetoothStateChanged().reactivex().test();
        closed.awaitDone(5, TimeUnit.SECONDS);
        closed.assertError(SessionClosedException.class);
        openSession();
        TestSubscriber<BluetoothState> states = kaas.bluetoothStateChanged().reactivex().test();
        // the stream reaches the radio on the SDK's executor: change the state once it follows it
        waitUntil(radio::isStateObserved, 5000);
        // Each change is mapped to the BluetoothState of the same name, in order.
        radio.setState(RxBleClient.State.BLUETOOTH_NOT_ENABLED);
        radio.setState(RxBleClient.State.READY);
        states.awaitCount(2);
        states.assertValues(BluetoothState.BLUETOOTH_NOT_ENABLED, BluetoothState.READY);
        states.dispose();
    }

    @Test
    public void vehicleDataIsReadFollowedAndDiscovered() throws Throwable {
        openSession();
        select("rabbit");
        // Reading data needs a connection, not just a selected key.
        assertFails(KaaSBleNotConnectedException.class, kaas.readVehicleData(new SynthesisRequest(Item.ODOMETER)));
        // The same checks run against both modules.
        for (String vehicle : new String[]{"rabbit", "mouse"}) {
            connect(vehicle);
            SynthesisResponse read = kaas.readVehicleData(new SynthesisRequest(Item.ODOMETER, Item.DOORS_LOCKED)).sync();
            // DOORS_LOCKED reads as exactly 1.0 (delta 0), while ODOMETER only needs some value.
            assertEquals(1.0, read.getItems().get(Item.DOORS_LOCKED).get(0).getValue(), 0);
            assertNotNull(read.getItems().get(Item.ODOMETER).get(0).getValue());

            List<SynthesisResponse> changes = kaas.vehicleDataChanged(new SynthesisChangedRequest()
                    .addItem(Item.SPEED, new SynthesisChangedOptions())).reactivex().take(2).toList().blockingGet();
            for (SynthesisResponse change : changes) {
                assertEquals(1, change.getItems().size());
                assertNotNull(change.getItems().get(Item.SPEED));
            }
            // Discovery lists one entry per Item value.
            assertEquals(Item.values().length, kaas.discoverVehicleData().sync().size());
        }
    }

    @Test
    public void callbackPeersDeliverToTheManagedSide() throws Throwable {
        openSession();
        // An async call given a callback peer delivers its result through ManagedRuntime, where
        // deliveries are counted.
        KAAS_GetVirtualKeyCallback peer = new KAAS_GetVirtualKeyCallback();
        kaas.selectVirtualKey(new SelectVirtualKeyRequest("unknown")).async(peer);
        // Waits up to 5 s for the first delivery, a failure carrying the VirtualKeyException and
        // naming the callback's managed type.
        ManagedRuntime.Delivery failure = ManagedRuntime.awaitDelivery(1, 5000);
        assertEquals("n_onFailure", failure.method);
        assertTrue(failure.argument instanceof VirtualKeyException);
        assertTrue(failure.managedType.contains("GetVirtualKeyCallback"));

        String id = kaas.getVirtualKeys().reactivex().blockingFirst().get(0).getId();
        kaas.selectVirtualKey(new SelectVirtualKeyRequest(id)).async(new KAAS_GetVirtualKeyCallback());
        // The successful selection is the second delivery, which is why the count awaited is 2.
        ManagedRuntime.Delivery success = ManagedRuntime.awaitDelivery(2, 5000);
        assertEquals("n_onSuccess", success.method);
        assertEquals(id, ((VirtualKey) success.argument).getId());
    }
}
