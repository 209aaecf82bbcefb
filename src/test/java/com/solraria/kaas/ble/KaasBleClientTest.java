/*
 * Runs the Bluetooth client end to end against a configurable radio client and its vehicles. It
 * covers scanning, connecting with refused and accepted authentication, and the states and links
 * each path leaves behind. It also covers transfer requests, error codes, timeouts and
 * notifications, and reading and following vehicle data. Tests connect through connect, whose
 * Controller authenticates with one transfer request, and wait through await.
 */
package com.solraria.kaas.ble;

import static com.solraria.kaas.ble.KaasDevice.ConnectionState.CONNECTED;
import static com.solraria.kaas.ble.KaasDevice.ConnectionState.CONNECTING;
import static com.solraria.kaas.ble.KaasDevice.ConnectionState.DISCONNECTED;
import static com.solraria.kaas.ble.KaasDevice.ConnectionState.DISCONNECTING;
import static com.solraria.kaas.ble.internal.connection.rabbit.transfer.sprot.SegProtocolError.BAD_REQUEST;
import static com.solraria.kaas.ble.internal.connection.rabbit.transfer.sprot.SegProtocolError.NOT_FOUND;
import static com.solraria.kaas.ble.internal.connection.rabbit.transfer.sprot.SegProtocolError.NO_ERROR;
import static com.solraria.kaas.ble.internal.connection.rabbit.transfer.sprot.SegProtocolError.TIMEOUT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.solraria.kaas.ble.exception.BleAuthenticationException;
import com.solraria.kaas.ble.internal.authentication.AuthenticationController;
import com.solraria.kaas.ble.internal.connection.rabbit.RabbitBleConnection;
import com.solraria.kaas.ble.internal.connection.rabbit.TransferService;
import com.solraria.kaas.ble.internal.connection.rabbit.VehicleDataService;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Notification;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Request;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Response;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.request.GetVehicleDataRequest;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.request.SubscribeVehicleDataRequest;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.request.SubscriptionOptions;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.response.VehicleDataItemResponse;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.response.VehicleDataResponse;

import io.reactivex.Single;
import io.reactivex.subscribers.TestSubscriber;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.vehicle.FakeRxBleClient;
import standin.vehicle.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class KaasBleClientTest {

    private final FakeRxBleClient radio = new FakeRxBleClient();
    private final KaasBleClient client = new KaasBleClient(radio);

    @Test
    public void scanFindsTheVehicleInRangeAndConnectionStatesFollowAuthenticationAndTheLink() {
        Vehicle vehicle = radio.addVehicle("KAAS-1", Vehicle.Module.RABBIT, 1, 2);
        vehicle.setInRange(false);
        // Out of range, the scan never emits, so the 300 ms timeout turns it into a
        // TimeoutException, and the client keeps no device under that name.
        client.scanKaasDevice("KAAS-1").timeout(300, TimeUnit.MILLISECONDS).test()
                .awaitDone(5, TimeUnit.SECONDS).assertError(TimeoutException.class);
        assertNull(client.getKaasDevice("KAAS-1"));
        vehicle.setInRange(true);
        KaasDevice device = await(client.scanKaasDevice("KAAS-1")).getKaasDevice();
        // A successful scan registers the device, and the client hands out that same instance
        // afterwards.
        assertSame(device, client.getKaasDevice("KAAS-1"));
        // Both subscriptions start before the first connection, so every state change below is
        // recorded.
        TestSubscriber<KaasDevice.ConnectionState> states = device.observeConnectionStateChanges().test();
        TestSubscriber<KaasBleClient.State> adapter = client.observeStateChanges().test();

        Controller refusing = new Controller(AuthenticationController.AuthenticationState.AUTHENTICATION_FAILED);
        device.establishConnection(config(refusing)).test().awaitDone(5, TimeUnit.SECONDS)
                .assertError(BleAuthenticationException.class);
        // A refused authentication fails the connection with BleAuthenticationException and still
        // calls revoke once.
        assertEquals(1, refusing.revoked);

        Controller accepting = new Controller(AuthenticationController.AuthenticationState.SUCCESSFUL);
        // awaitCount(1) waits for the connection without ending the subscription, so the link
        // stays open for the checks below.
        TestSubscriber<KaasBleConnection> connection = device.establishConnection(config(accepting)).test().awaitCount(1);
        assertTrue(device.getConnectionState().isConnected());
        assertTrue(connection.values().get(0) instanceof RabbitBleConnection);
        assertSame(connection.values().get(0), device.getKaasBleConnection());
        vehicle.drop();
        // A link the vehicle drops ends the stream with BleDisconnectedException, revokes the
        // authentication and clears the device's connection.
        connection.awaitDone(5, TimeUnit.SECONDS).assertError(BleDisconnectedException.class);
        assertEquals(1, accepting.revoked);
        assertNull(device.getKaasBleConnection());

        connection = device.establishConnection(config(accepting)).test().awaitCount(1);
        device.disconnect();
        // An explicit disconnect completes the stream instead of erroring it, and it also revokes,
        // which brings the count to 2.
        connection.awaitDone(5, TimeUnit.SECONDS).assertComplete();
        assertEquals(2, accepting.revoked);

        connection = device.establishConnection(config(accepting)).test().awaitCount(1);
        radio.setState(RxBleClient.State.BLUETOOTH_NOT_ENABLED);
        // Switching Bluetooth off also ends the open connection with BleDisconnectedException.
        connection.awaitDone(5, TimeUnit.SECONDS).assertError(BleDisconnectedException.class);
        radio.setState(RxBleClient.State.READY);
        // The client state stream emits only changes: nothing on subscribe, then one value per
        // switch.
        adapter.assertValues(KaasBleClient.State.BLUETOOTH_NOT_ENABLED, KaasBleClient.State.READY);

        // Twelve states come in four rounds: refused, dropped, disconnected and Bluetooth off.
        // Only the explicit disconnect passes through DISCONNECTING.
        states.assertValues(CONNECTING, DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTED,
                CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTED);
        // The vehicle's own log of links: the refused and explicit rounds end closed, and the drop
        // and Bluetooth off end dropped.
        assertEquals(Arrays.asList("open", "closed", "open", "dropped", "open", "closed", "open", "dropped"),
                vehicle.links());
    }

    @Test
    public void transferCarriesSegmentedMessagesErrorCodesTimeoutsAndMatchingNotifications() {
        Vehicle vehicle = radio.addVehicle("KAAS-2", Vehicle.Module.MOUSE);
        RabbitBleConnection connection = (RabbitBleConnection) connect("KAAS-2");
        // A MOUSE module has no vehicle data service, while its transfer service is still used
        // below.
        assertNull(connection.getVehicleDataService());
        TransferService transfer = connection.getTransferService();

        byte[] message = new byte[600];
        Arrays.fill(message, (byte) 0x5a);
        // The message is 600 bytes of 0x5a whose first four bytes are 0, 0, 0, 7, and se/msg_id is
        // then expected to read 7.
        message[0] = message[1] = message[2] = 0;
        message[3] = 7;
        assertEquals(NO_ERROR, await(transfer.send(new Request.Builder(URI.create("se/set")).post(message).build())).getErrorCode());
        // The vehicle must receive the posted message byte for byte.
        assertArrayEquals(message, vehicle.ecuMessages().get(0));
        assertEquals(7, Utils.uint32(await(transfer.send(get("se/msg_id"))).getContent()));
        // A three-byte post is answered with BAD_REQUEST as an error code, not as an error of the
        // Single.
        assertEquals(BAD_REQUEST, await(transfer.send(new Request.Builder(URI.create("se/set")).post(new byte[3]).build())).getErrorCode());
        Response missing = await(transfer.send(get("se/none")));
        assertEquals(NOT_FOUND, missing.getErrorCode());
        assertFalse(missing.getErrorCode().isSuccessful());
        byte[] read = await(transfer.send(new Request.Builder(URI.create("vd/read"))
                .post("[1,2,3,4,5,6]".getBytes(StandardCharsets.UTF_8)).build())).getContent();
        // Counts occurrences of the unit key: split gives one more part than there are separators,
        // so six items give seven parts.
        assertEquals(6, new String(read, StandardCharsets.UTF_8).split("\"unit\"").length - 1);

        vehicle.setResponseDelay(500);
        // With a 500 ms response delay, a 100 ms request timeout still yields a Response, carrying
        // the TIMEOUT error code.
        assertEquals(TIMEOUT, await(transfer.send(new Request.Builder(URI.create("rtc/get")).get()
                .timeout(100, TimeUnit.MILLISECONDS).build())).getErrorCode());
        Response clock = await(transfer.send(get("rtc/get")));
        assertEquals(NO_ERROR, clock.getErrorCode());
        // The first four bytes must decode to the vehicle's clock, within a tolerance of 2.
        assertEquals(vehicle.clock(), Utils.uint32(clock.getContent()), 2);
        vehicle.setResponseDelay(0);

        // This pattern escapes its slashes as a regular expression and matches only se/get/
        // followed by digits 1 to 9, so it must stay silent when only rtc/req fires.
        TestSubscriber<Response> ecuCommands = transfer.observeResource(new Notification.Builder("se\\/get\\/[1-9]+").build()).test();
        TestSubscriber<Response> rtcRequests = transfer.observeResource(new Notification.Builder("rtc/req").build()).test();
        // Shifting the vehicle clock by 3600 makes the vehicle send rtc/req.
        vehicle.shiftClock(3600);
        rtcRequests.awaitCount(1);
        assertEquals("rtc/req", rtcRequests.values().get(0).getResource());
        ecuCommands.assertNoValues();
    }

    @Test
    public void vehicleDataIsDiscoveredReadAndFollowed() {
        Vehicle vehicle = radio.addVehicle("KAAS-5", Vehicle.Module.RABBIT);
        VehicleDataService data = ((RabbitBleConnection) connect("KAAS-5")).getVehicleDataService();
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), await(data.discoverVehicleData()).getItemList());

        // Item 9 is not among the six offered, and the answer carries error 1 for it instead of
        // leaving it out.
        SparseArray<List<VehicleDataItemResponse>> items = await(data.requestVehicleData(
                new GetVehicleDataRequest(5, Arrays.asList(1L, 4L, 9L)))).getVehicleDataItems();
        VehicleDataItemResponse odometer = items.get(1).get(0);
        assertEquals("KILOMETER", odometer.getUnit());
        assertTrue(odometer.getValue() >= 12345);
        assertEquals(vehicle.clock(), odometer.getTimestamp(), 2);
        assertEquals(1.0, items.get(4).get(0).getValue(), 0);
        assertEquals(Integer.valueOf(1), items.get(9).get(0).getError());

        SubscribeVehicleDataRequest speed = new SubscribeVehicleDataRequest();
        speed.addItemSubscription(5, SubscriptionOptions.buildOnChangeOption());
        // With only item 5 followed on change, each of the first two updates must hold just that
        // item.
        TestSubscriber<VehicleDataResponse> updates = data.vehicleDataReceived(speed).test().awaitCount(2);
        for (VehicleDataResponse update : updates.values()) {
            assertEquals(1, update.getVehicleDataItems().size());
            assertEquals("KILOMETER_PER_HOUR", update.getVehicleDataItems().get(5).get(0).getUnit());
        }
        updates.dispose();

        // A raw transfer returns a TIMEOUT code, but a vehicle data request slower than its limit
        // fails the Single with TimeoutException.
        vehicle.setResponseDelay(1500);
        data.requestVehicleData(new GetVehicleDataRequest(1, Arrays.asList(1L))).test()
                .awaitDone(5, TimeUnit.SECONDS).assertError(TimeoutException.class);
    }

    /**
     * Scans, then connects with an accepting Controller, and leaves the subscription open so the
     * connection stays up for the rest of the test.
     */
    private KaasBleConnection connect(String bluetoothName) {
        KaasDevice device = await(client.scanKaasDevice(bluetoothName)).getKaasDevice();
        device.establishConnection(config(new Controller(AuthenticationController.AuthenticationState.SUCCESSFUL)))
                .test().awaitCount(1);
        return device.getKaasBleConnection();
    }

    private static KaasDeviceConfig config(AuthenticationController controller) {
        return new KaasDeviceConfig.Builder(controller, 244).build();
    }

    private static Request get(String uri) {
        return new Request.Builder(URI.create(uri)).get().timeout(3, TimeUnit.SECONDS).build();
    }

    private static <T> T await(Single<T> single) {
        // blockingGet rethrows a failure, so a failed or stalled Single fails the test within five
        // seconds.
        return single.timeout(5, TimeUnit.SECONDS).blockingGet();
    }

    /** Answers with its state once a transfer request went through; counts revocations. */
    private static final class Controller implements AuthenticationController {

        private final AuthenticationState state;
        private int revoked;

        Controller(AuthenticationState state) {
            this.state = state;
        }

        @Override
        public Single<AuthenticationState> authenticate(KaasBleConnection connection) {
            // Authentication here is one se/msg_id request: success gives the configured state,
            // and any error code gives ERROR_UNKNOWN.
            return connection.getTransferService().send(get("se/msg_id"))
                    .map(response -> response.getErrorCode().isSuccessful() ? state : AuthenticationState.ERROR_UNKNOWN);
        }

        @Override
        public void revoke() {
            // Counts the revocations the first test checks after refused, dropped and disconnected
            // connections.
            revoked++;
        }
    }
}
