/*
 * Exercises the virtual key, ECU message and ECU command repositories against a local
 * BackendServer and the Room database held by RepositoryDatabaseInstance. setUp initialises the
 * database, starts the server, registers two vehicles and opens a RestClient session with no
 * retries. Each test then builds a cache over the shared database and a repository over that
 * client and cache. Every database call goes through BackendSession.io or run, so it executes on
 * an io thread. The assertions compare what a repository returns with what the server recorded,
 * such as revoked key ids and received commands.
 */
package com.solraria.kaas.core.repository;

import static com.solraria.kaas.core.repository.BackendSession.io;
import static com.solraria.kaas.core.repository.BackendSession.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solraria.kaas.core.EcuCommandPrivate;
import com.solraria.kaas.core.EcuMessagePrivate;
import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.core.repository.cache.EcuCommandCache;
import com.solraria.kaas.core.repository.cache.EcuMessageCache;
import com.solraria.kaas.core.repository.cache.VirtualKeyCache;
import com.solraria.kaas.core.repository.entity.VirtualKey;
import com.solraria.kaas.core.repository.entity.EcuCommand;
import com.solraria.kaas.core.repository.net.RestApi;
import com.solraria.kaas.core.repository.net.request.RevokeVirtualKeyJsonRequest;
import com.solraria.kaas.core.repository.mapper.EcuCommandPrivateDataMapper;

import io.reactivex.Single;
import io.reactivex.subscribers.TestSubscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    private BackendServer server;
    private RestApi restApi;

    @Before
    public void setUp() throws Exception {
        // The database has to be initialised before any cache asks for getRepositoryDatabase() in
        // the tests.
        RepositoryDatabaseInstance.INSTANCE.init(RuntimeEnvironment.getApplication());
        server = new BackendServer().start();
        // car-1 passes 1 as its last argument and car-2 passes null; the first test expects two
        // keys back after these two registrations.
        server.registerVehicle("car-1", "KAAS-1", "RABBIT", "AQID", 1);
        server.registerVehicle("car-2", "KAAS-2", "RCK_2", "BAUG", null);
        // A retryNumber of 0 means a failing request is tried once and never repeated, so every
        // server error reaches the repository directly.
        restApi = BackendSession.open(server, 0, new ArrayList<>());
    }

    @After
    public void tearDown() {
        // The server is stopped after each test so that the next setUp starts from an empty
        // backend.
        server.stop();
    }

    @Test
    public void virtualKeysAreMergedDetectedAsDeletedAndRevoked() {
        VirtualKeyCache cache = new VirtualKeyCache(RepositoryDatabaseInstance.INSTANCE.getRepositoryDatabase());
        VirtualKeyRepository repository = new VirtualKeyRepository(restApi, cache);
        server.addEcuMessage("car-1", new byte[]{1});

        // getVirtualKeys is a stream; firstOrError takes only its first emission, which is the
        // list after the backend fetch.
        List<VirtualKeyPrivate> keys = io(repository.getVirtualKeys().firstOrError());
        assertEquals(2, keys.size());
        VirtualKeyPrivate first = keys.get(0);
        // The id-only overload returns a list (one entry here), while the overload with a boolean
        // returns a single key.
        assertEquals(1, io(repository.getVirtualKey(first.getId())).size());
        assertEquals(first.getSerialNumber(), io(repository.getVirtualKey(first.getId(), true)).getSerialNumber());

        // version merge: a key saved without a version keeps the stored one, a new version replaces it
        VirtualKey stored = io(Single.fromCallable(() -> cache.getVirtualKey(first.getId(), true).blockingGet()));
        int version = stored.getVirtualKeyVersion();
        assertEquals(1, version);
        // With a null ECU message version, putVirtualKeys must keep the stored value, which the
        // assertion below expects to equal version, 1. The renamed Bluetooth name is still
        // replaced.
        stored.setEcuMessageVersion(null);
        stored.setBluetoothName("renamed");
        run(() -> cache.putVirtualKeys(Collections.singletonList(stored)));
        VirtualKeyPrivate merged = io(repository.getVirtualKey(first.getId(), true));
        assertEquals("renamed", merged.getBluetoothName());
        assertEquals(version, merged.getEcuMessageVersion());
        // A non-null version, 1 + 7 = 8, overwrites the stored one when saved through
        // putVirtualKey.
        stored.setEcuMessageVersion(version + 7);
        run(() -> cache.putVirtualKey(stored));
        assertEquals(version + 7, io(repository.getVirtualKey(first.getId(), true)).getEcuMessageVersion());

        // a key the backend no longer lists (revoked behind the cache) is deleted from the cache on the next fetch
        VirtualKeyPrivate second = keys.get(1);
        // The revoke goes straight to restApi and bypasses the cache, which is why the cache still
        // returns the key just below.
        io(restApi.revokeVirtualKey(new RevokeVirtualKeyJsonRequest.Builder(second.getId()).build()));
        assertEquals(1, io(repository.getVirtualKey(second.getId())).size());
        // The backend now lists one key, and this fetch removes the missing one from the cache, so
        // the next lookup is empty.
        assertEquals(1, io(repository.getVirtualKeys().firstOrError()).size());
        assertTrue(io(repository.getVirtualKey(second.getId())).isEmpty());

        // revocation through the repository drops the key; the backend reports a second one as failed
        assertEquals(RevokeVirtualKeyStatus.SUCCESSFUL, io(repository.revokeVirtualKey(new RevokeVirtualKeyJsonRequest.Builder(first.getId()).build())));
        assertTrue(io(repository.getVirtualKey(first.getId())).isEmpty());
        // Revoking an already revoked key makes the repository return FAILED as a status rather
        // than an error.
        assertEquals(RevokeVirtualKeyStatus.FAILED, io(repository.revokeVirtualKey(new RevokeVirtualKeyJsonRequest.Builder(first.getId()).build())));
        // The server logs every revoke request in order, including the failed one: second once,
        // then first twice.
        assertEquals(Arrays.asList(second.getId(), first.getId(), first.getId()), server.revokedKeyIds());
    }

    @Test
    public void ecuMessagesAreMergedWithTheBackendsList() {
        EcuMessageRepository repository = new EcuMessageRepository(restApi, new EcuMessageCache(RepositoryDatabaseInstance.INSTANCE.getRepositoryDatabase()));
        // addEcuMessage returns the id that removeEcuMessage later takes.
        long gone = server.addEcuMessage("car-1", new byte[]{1});
        server.addEcuMessage("car-1", new byte[]{2});
        server.addEcuMessage("car-2", new byte[]{3});
        // The list overload merges the messages of both vehicles: two for car-1 plus one for
        // car-2.
        assertEquals(3, io(repository.getEcuMessages(Arrays.asList("car-1", "car-2"))).size());

        server.removeEcuMessage(gone);
        server.addEcuMessage("car-1", new byte[]{4});
        TestSubscriber<List<EcuMessagePrivate>> car1 = repository.getEcuMessages("car-1").test();
        car1.awaitCount(1);
        List<EcuMessagePrivate> messages = car1.values().get(0);
        // After the removal and the new message, car-1's merged list holds serials 2 and 3, so the
        // removed message is gone from it.
        assertEquals(Arrays.asList(2L, 3L), Arrays.asList(messages.get(0).getSerialNumber(), messages.get(1).getSerialNumber()));
        // the first 4 bytes of a message are its serial number
        assertEquals("AAAAAwQ=", messages.get(1).getEncodedMessage());

        // the stream follows the cache
        run(repository::evictAll);
        // Several emissions may arrive before the empty one, so the loop waits for up to ten more
        // values until the latest list is empty.
        for (int i = 0; i < 10 && !car1.values().get(car1.valueCount() - 1).isEmpty(); i++) {
            car1.awaitCount(car1.valueCount() + 1);
        }
        assertTrue(car1.values().get(car1.valueCount() - 1).isEmpty());
        // Disposing ends the subscription to the cache-backed stream before the test ends.
        car1.dispose();
    }

    @Test
    public void ecuCommandsAreRetriedOneByOneAfterAnApiError() {
        EcuCommandCache cache = new EcuCommandCache(RepositoryDatabaseInstance.INSTANCE.getRepositoryDatabase());
        EcuCommandRepository repository = new EcuCommandRepository(restApi, cache, new EcuCommandPrivateDataMapper());

        // a command left pending by an earlier call goes with the next batch and is then forgotten
        run(() -> cache.putEcuCommands(new EcuCommand("car-1", "AA==")));
        assertTrue(io(repository.sendEcuCommands(Collections.singletonList(command("car-1", "AQ==")))));
        // The cached command reaches the server ahead of the new one.
        assertEquals(Arrays.asList("AA==", "AQ=="), server.receivedEcuCommands("car-1"));
        assertTrue(io(cache.getEcuCommands()).isEmpty());

        // the backend refuses the batch for its unknown device: each command goes alone, the bad one is dropped
        assertTrue(io(repository.sendEcuCommands(Arrays.asList(command("car-2", "Ag=="), command("nowhere", "Aw==")))));
        assertEquals(Collections.singletonList("Ag=="), server.receivedEcuCommands("car-2"));
        assertTrue(io(cache.getEcuCommands()).isEmpty());
        // With no new commands and nothing pending in the cache, the send reports false.
        assertEquals(false, io(repository.sendEcuCommands(new ArrayList<>())));
    }

    private static EcuCommandPrivate command(String sharedDeviceId, String encodedCommand) {
        EcuCommandPrivate command = new EcuCommandPrivate();
        command.setSharedDeviceId(sharedDeviceId);
        command.setEncodedCommand(encodedCommand);
        return command;
    }
}
