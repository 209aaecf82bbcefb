/*
 * Drives SecurityControllerImpl end to end: key provisioning in the keystore installed by
 * AndroidKeyStoreProvider, signing and verification, TLS sessions with an in-process
 * SecureSessionPeer, and Desfire authentication with a DesfireCard. setUp installs the provider,
 * initialises SecurityGraph, builds the controller and resets it so each test starts without key
 * material. The link and card helpers wrap a peer in a TlsCommunication or DesfireCommunication.
 * Their writes run the peer synchronously and push any answer into a PublishProcessor, which the
 * controller reads as received data. The vehicle peer holds vehicleKeys; sessions opened with any
 * other public key fail.
 */
package com.solraria.kaas.core.security.d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.util.Base64;

import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.core.security.DesfireAuthenticationState;
import com.solraria.kaas.core.security.DesfireCommunication;
import com.solraria.kaas.core.security.DesfireDataContainer;
import com.solraria.kaas.core.security.DesfireWriteDataRequest;
import com.solraria.kaas.core.security.DesfireWriteDataResponse;
import com.solraria.kaas.core.security.SecurityController.InitResult;
import com.solraria.kaas.core.security.SecurityController.OperationResult;
import com.solraria.kaas.core.security.SecurityController.SessionResult;
import com.solraria.kaas.core.security.TlsCommunication;
import com.solraria.kaas.core.security.TlsDataContainer;
import com.solraria.kaas.core.security.TlsState;
import com.solraria.kaas.core.security.TlsWriteDataRequest;
import com.solraria.kaas.core.security.TlsWriteDataResponse;
import com.solraria.kaas.core.security.core.JniSecurityFacade;
import com.solraria.kaas.core.security.d.b.Vault;
import com.solraria.kaas.core.security.d.b.VaultKeyType;
import com.solraria.kaas.core.security.exception.CorruptedKeystoreException;
import com.solraria.kaas.core.security.exception.NoSecureLockScreenException;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.subscribers.TestSubscriber;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.card.DesfireCard;
import standin.keystore.AndroidKeyStoreProvider;
import standin.vehicle.SecureSessionPeer;

@RunWith(RobolectricTestRunner.class)
public class SecurityControllerTest {

    private Application context;
    private SecurityControllerImpl controller;
    /**
     * A fresh secp256r1 pair per test instance, shared by the vehicle peer and by the key records
     * handed to the controller.
     */
    private final KeyPair vehicleKeys = ecKeyPair();
    private final SecureSessionPeer vehicle = new SecureSessionPeer(vehicleKeys);
    /**
     * Holds each plaintext the vehicle decrypted; it is thread-safe because writes may come from a
     * thread other than the test's.
     */
    private final List<byte[]> vehicleReceived = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // The provider has to be installed before anything opens the AndroidKeyStore.
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        com.solraria.kaas.core.security.e.c.SecurityGraph.init(context, 30);
        controller = new SecurityControllerImpl(context, 1, TimeUnit.SECONDS, 1, 50, TimeUnit.MILLISECONDS, 5, TimeUnit.SECONDS);
        // reset clears key material left over from earlier runs, so provisioning starts from
        // nothing.
        controller.reset();
    }

    @Test
    public void securityControllerCallsGiveRealResults() throws Exception {
        assertEquals(InitResult.SUCCESSFUL, controller.initProvider(false).blockingGet());
        assertEquals(Vault.VaultState.VALID, controller.checkVaultState().blockingGet());

        byte[] data = "tbs".getBytes(StandardCharsets.UTF_8);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        // The standard SHA256withECDSA verifier checks signData's output against the exported
        // online public key, so the two belong to the same key pair.
        verifier.initVerify(publicKey(controller.getPublicKey(true).blockingGet()));
        verifier.update(data);
        assertTrue(verifier.verify(controller.signData(true, data).blockingGet()));

        // The state stream is subscribed before openSession so that the OPEN transition is
        // captured.
        TestSubscriber<TlsState> states = controller.tlsStateChanged().test();
        assertEquals(SessionResult.SUCCESSFUL, controller.openSession(link(vehicleLink()), key(vehicleKeys), false).blockingGet());
        assertEquals(TlsState.SessionState.OPEN, controller.getTlsState().blockingGet().getSessionState());
        assertEquals(TlsState.SessionState.OPEN, lastState(states));
        close(states);
        assertEquals(TlsState.SessionState.CLOSED, controller.getTlsState().blockingGet().getSessionState());

        // The card and the controller get the same diversification bytes, so authentication can
        // succeed.
        byte[] diversification = {1, 2, 3};
        TestSubscriber<DesfireAuthenticationState> desfireStates = controller.desfireAuthenticationStateChanged().test();
        DesfireAuthenticationState state = controller.startDesfireAuthentication(
                card(new DesfireCard(vehicleKeys, diversification)), key(vehicleKeys), diversification)
                .timeout(10, TimeUnit.SECONDS).blockingGet();
        assertEquals(DesfireAuthenticationState.AuthenticationStatus.AUTHENTICATED, state.getStatus());
        assertEquals(DesfireAuthenticationState.AuthenticationError.NONE, state.getError());
        // This card is diversified with {9}, not {1, 2, 3}, so its answers do not match and the
        // controller reports BAD_RESPONSE.
        state = controller.startDesfireAuthentication(
                card(new DesfireCard(vehicleKeys, new byte[]{9})), key(vehicleKeys), diversification).blockingGet();
        assertEquals(DesfireAuthenticationState.AuthenticationError.BAD_RESPONSE, state.getError());
        // The second state emitted on the stream is NOT_AUTHENTICATED, from the failed attempt.
        desfireStates.awaitCount(2).assertValueAt(1, s -> s.getStatus() == DesfireAuthenticationState.AuthenticationStatus.NOT_AUTHENTICATED);
    }

    @Test
    public void keyMaterialIsStoredReusedAndItsPublicKeyFormatted() throws Exception {
        controller.initProvider(false).blockingGet();
        String online = controller.getPublicKey(true).blockingGet();
        // Asking again returns the same key, so it is stored and reused rather than generated per
        // call.
        assertEquals(online, controller.getPublicKey(true).blockingGet());
        // The key is base64 with no line breaks, since the pattern excludes newlines.
        assertTrue(online.matches("[A-Za-z0-9+/=]+"));
        assertEquals(256, ((ECPublicKey) publicKey(online)).getParams().getCurve().getField().getFieldSize());

        // the offline key needs the lock screen
        controller.initProvider(true).test().await().assertError(NoSecureLockScreenException.class);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertEquals(InitResult.SUCCESSFUL, controller.initProvider(true).blockingGet());
        String offline = controller.getPublicKey(false).blockingGet();
        assertNotEquals(online, offline);
        assertEquals(offline, controller.getPublicKey(false).blockingGet());

        // After reset, getPublicKey gives a different online key, so the old material is
        // discarded.
        controller.reset();
        assertNotEquals(online, controller.getPublicKey(true).blockingGet());
    }

    @Test
    public void vaultReportsCorruption() throws Exception {
        controller.initProvider(false).blockingGet();
        controller.getPublicKey(true).blockingGet();
        // The store is accessed directly to damage the stored online private-key material while
        // keeping its length.
        com.solraria.kaas.core.security.d.a.KeyMaterialStore store = new com.solraria.kaas.core.security.d.a.KeyMaterialStore(context);
        com.solraria.kaas.core.security.d.a.KeyMaterialStore.KeyMaterialType type =
                com.solraria.kaas.core.security.d.a.KeyMaterialStore.KeyMaterialType.EcuCommandPrivate;
        byte[] stored = Base64.decode(store.read(type), Base64.DEFAULT);
        // Flipping the lowest bit of the last byte makes the stored material unreadable, which
        // surfaces as CorruptedKeystoreException.
        stored[stored.length - 1] ^= 1;
        store.write(type, Base64.encodeToString(stored, Base64.DEFAULT));
        controller.getPublicKey(true).test().await().assertError(CorruptedKeystoreException.class);
        // a Desfire authentication whose key material can't be read fails instead of waiting
        controller.startDesfireAuthentication(card(new DesfireCard(vehicleKeys, new byte[]{1})), key(vehicleKeys), new byte[]{1})
                .test().awaitDone(10, TimeUnit.SECONDS).assertError(CorruptedKeystoreException.class);

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Deleting the alias of the NO_AUTHENTICATION vault key from the AndroidKeyStore is enough
        // for checkVaultState to report CORRUPTED.
        keyStore.deleteEntry(VaultKeyType.NO_AUTHENTICATION.getAlias());
        assertEquals(Vault.VaultState.CORRUPTED, controller.checkVaultState().blockingGet());
    }

    @Test
    public void verificationGivesItsResultCodes() throws Exception {
        KeyPair signer = ecKeyPair();
        byte[] data = {1, 2, 3};
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signer.getPrivate());
        signature.update(data);
        byte[] signed = signature.sign();
        byte[] key = signer.getPublic().getEncoded();
        JniSecurityFacade core = new JniSecurityFacade();

        // Result codes as asserted: 0 for a valid signature, -1 for a signature over other data,
        // -2 for a malformed key or signature.
        assertEquals(0, core.verify(key, data, signed).blockingGet().getCode());
        assertEquals(-1, core.verify(key, new byte[]{1, 2, 4}, signed).blockingGet().getCode());
        assertEquals(-2, core.verify(new byte[]{1}, data, signed).blockingGet().getCode());
        assertEquals(-2, core.verify(key, data, new byte[]{1, 2}).blockingGet().getCode());
        // verifyData reduces the outcome to a boolean: true for a good signature, false for a
        // mismatch.
        assertTrue(controller.verifyData(key, data, signed).blockingGet());
        assertEquals(false, controller.verifyData(key, new byte[]{1, 2, 4}, signed).blockingGet());
    }

    @Test
    public void sessionResultsRetriesAndRecords() throws Exception {
        controller.initProvider(false).blockingGet();

        // a vehicle with another key: its ServerHello doesn't open, once retried
        List<byte[]> hellos = new CopyOnWriteArrayList<>();
        Function<byte[], byte[]> vehicleLink = vehicleLink();
        // The key record carries an unrelated public key, so the vehicle's ServerHello can't be
        // verified; two hellos show one retry before INVALID_KEY.
        assertEquals(SessionResult.INVALID_KEY,
                controller.openSession(link(m -> {
                    hellos.add(m);
                    return vehicleLink.apply(m);
                }), key(ecKeyPair()), false).blockingGet());
        assertEquals(2, hellos.size());

        // a vehicle that never answers
        hellos.clear();
        // The peer returns null, so nothing is ever received; after one retry the call fails with
        // TimeoutException.
        controller.openSession(link(m -> {
            hellos.add(m);
            return null;
        }), key(vehicleKeys), false).test().await().assertError(TimeoutException.class);
        assertEquals(2, hellos.size());

        // a vehicle that expects no prefix byte answers the prefixed hello with an alert
        assertEquals(SessionResult.TLS_ALERT, controller.openSession(link(vehicleLink), key(vehicleKeys), true).blockingGet());
        TlsState state = controller.getTlsState().blockingGet();
        assertEquals(TlsState.AlertLevel.FATAL, state.getAlertLevel());
        assertEquals(TlsState.AlertDescription.UNEXPECTED_MESSAGE, state.getAlertDescription());

        TestSubscriber<TlsState> states = controller.tlsStateChanged().test();
        assertEquals(SessionResult.SUCCESSFUL, controller.openSession(link(vehicleLink), key(vehicleKeys), false).blockingGet());
        // The received-data stream is subscribed after the session opens and before the write, so
        // the vehicle's answer is captured.
        TestSubscriber<byte[]> received = controller.tlsDataReceived().map(d -> d.getData()).test();
        assertEquals(OperationResult.SUCCESSFUL, controller.tlsWriteData(new byte[]{1}).blockingGet());
        // The vehicle answers {plain[0], 0}, so writing {1} comes back as {1, 0}.
        received.awaitCount(1).assertValueAt(0, answer -> answer[0] == 1 && answer[1] == 0);
        assertArrayEquals(new byte[]{1}, vehicleReceived.get(0));
        close(states);
        // After closeSession, writes are refused with TLS_SESSION_CLOSED instead of being sent.
        assertEquals(OperationResult.TLS_SESSION_CLOSED, controller.tlsWriteData(new byte[]{1}).blockingGet());
    }

    private static TlsState.SessionState lastState(TestSubscriber<TlsState> states) {
        return states.values().get(states.valueCount() - 1).getSessionState();
    }

    /** Closes the session and waits for the native core to tell it closed. */
    private void close(TestSubscriber<TlsState> states) {
        // The current count is taken first so that awaitCount waits for the emission that closing
        // causes.
        int seen = states.valueCount();
        controller.closeSession();
        states.awaitCount(seen + 1);
        assertEquals(TlsState.SessionState.CLOSED, lastState(states));
    }

    private Function<byte[], byte[]> vehicleLink() {
        // Decrypted application data is recorded and answered with its first byte followed by 0.
        return message -> vehicle.onMessage(message, plain -> {
            vehicleReceived.add(plain);
            return new byte[]{plain[0], 0};
        });
    }

    private static TlsCommunication link(Function<byte[], byte[]> peer) {
        // A PublishProcessor only delivers to current subscribers, so an answer pushed before the
        // controller subscribes to dataReceived is lost.
        PublishProcessor<TlsDataContainer> in = PublishProcessor.create();
        return new TlsCommunication() {
            @Override
            public Single<TlsWriteDataResponse> writeData(TlsWriteDataRequest request) {
                return Single.fromCallable(() -> {
                    byte[] answer = peer.apply(request.getPayload());
                    // A null answer leaves the peer silent, and nothing is emitted.
                    if (answer != null) {
                        in.onNext(new TlsDataContainer(answer));
                    }
                    return TlsWriteDataResponse.build(TlsWriteDataResponse.State.SUCCESSFUL);
                });
            }

            @Override
            public Flowable<TlsDataContainer> dataReceived() {
                return in;
            }
        };
    }

    /**
     * Same pattern as link, with the DesfireCard answering each payload.
     */
    private static DesfireCommunication card(DesfireCard card) {
        PublishProcessor<DesfireDataContainer> in = PublishProcessor.create();
        return new DesfireCommunication() {
            @Override
            public Single<DesfireWriteDataResponse> writeData(DesfireWriteDataRequest request) {
                return Single.fromCallable(() -> {
                    byte[] answer = card.onMessage(request.getPayload());
                    if (answer != null) {
                        in.onNext(new DesfireDataContainer(answer));
                    }
                    return DesfireWriteDataResponse.build(DesfireWriteDataResponse.State.SUCCESSFUL);
                });
            }

            @Override
            public Flowable<DesfireDataContainer> dataReceived() {
                return in;
            }
        };
    }

    private static VirtualKeyPrivate key(KeyPair vehicleKeys) {
        VirtualKeyPrivate key = new VirtualKeyPrivate();
        // The public key is encoded with Base64.DEFAULT, the same flags publicKey uses to decode.
        key.setSharedDevicePublicKey(Base64.encodeToString(vehicleKeys.getPublic().getEncoded(), Base64.DEFAULT));
        key.setFlagClientDevicePublicKeyOnline(true);
        key.setSerialNumber(7);
        return key;
    }

    private static java.security.PublicKey publicKey(String base64) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
    }

    /**
     * Checked exceptions are wrapped in IllegalStateException so this can run in field
     * initialisers.
     */
    private static KeyPair ecKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
