/*
 * Runs the SDK's whole path once as a JUnit test under Robolectric, against a local backend and a
 * fake BLE radio. It registers a vehicle with the backend, opens a session from the backend's
 * answer to a session token, selects the first virtual key, then scans, connects, sends commands,
 * reads vehicle data and ends by disconnecting, revoking the key and closing the session. Each
 * call blocks until its result is printed, so the steps run strictly in sequence. main runs the
 * same test through JUnitCore so it also works as a plain program.
 */
package com.solraria.kaas.example;

import com.solraria.kaas.library.KAAS;
import com.solraria.kaas.library.KAAS_CommandCallback;
import com.solraria.kaas.library.e.ConnectVehicle;
import com.solraria.kaas.library.external.Command;
import com.solraria.kaas.library.external.Item;
import com.solraria.kaas.library.external.RevokeVirtualKeyRequest;
import com.solraria.kaas.library.external.SelectVirtualKeyRequest;
import com.solraria.kaas.library.external.SynthesisChangedOptions;
import com.solraria.kaas.library.external.SynthesisChangedRequest;
import com.solraria.kaas.library.external.SynthesisRequest;
import com.solraria.kaas.library.external.VirtualKey;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;
import standin.keystore.AndroidKeyStoreProvider;
import standin.vehicle.FakeRxBleClient;
import standin.vehicle.Vehicle;
import standin.xamarin.ManagedRuntime;

/**
 * The SDK's main path once, under Robolectric, against the backend and vehicle stand-ins, printing
 * what each call returned.
 */
@RunWith(RobolectricTestRunner.class)
public class KaasExample {

    /**
     * Prints the trace of each failure and exits with status 0 only when every test passed, so a
     * calling script can check the outcome.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(KaasExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void mainPath() throws Throwable {
        AndroidKeyStoreProvider.install();
        BackendServer backend = new BackendServer().start();
        FakeRxBleClient radio = new FakeRxBleClient();
        // The vehicle advertises as KAAS-CAR-1 and is given the LOCK and UNLOCK command values;
        // the backend registers that same name and the vehicle's public key under id car-1.
        Vehicle car = radio.addVehicle("KAAS-CAR-1", Vehicle.Module.RABBIT, Command.LOCK.getValue(), Command.UNLOCK.getValue());
        backend.registerVehicle("car-1", "KAAS-CAR-1", "RABBIT", car.publicKey(), 1);

        // The fake radio is passed in place of a real Bluetooth client, so the scans and
        // connections below reach the vehicle created above.
        KAAS kaas = KAAS.initialize(RuntimeEnvironment.getApplication(), new KAAS.Settings(), radio);

        // The backend's responseToken answer to this token is what opens the session on the next
        // line.
        String token = kaas.createSessionRequestToken(false).sync().getToken();
        print("createSessionRequestToken", token);
        print("openSession", kaas.openSession(backend.responseToken(token)).sync());

        // blockingFirst takes only the first list the stream emits; keys.get(0) below throws if
        // that list is empty.
        List<VirtualKey> keys = kaas.getVirtualKeys().reactivex().blockingFirst();
        print("getVirtualKeys", keys);
        print("selectVirtualKey", kaas.selectVirtualKey(new SelectVirtualKeyRequest(keys.get(0))).sync());
        print("scanVehicle", kaas.scanVehicle(5, TimeUnit.SECONDS).sync());
        // The connection lasts while its stream is subscribed; cache() keeps it until disconnectVehicle.
        print("connectVehicle", kaas.connectVehicle(new ConnectVehicle.ConnectParams.Builder()
                .timeout(20, TimeUnit.SECONDS).build()).reactivex().cache().blockingFirst());
        print("isVehicleConnected", kaas.isVehicleConnected().sync());

        // isVehicleConnected is printed just before, so the command is sent on the connection made
        // above; car.isLocked() then reads its effect on the vehicle.
        print("sendCommand UNLOCK", kaas.sendCommand(Command.UNLOCK, 5).sync());
        print("vehicle locked", car.isLocked());
        // A .NET app passes its callback peer; the managed side receives the result.
        kaas.sendCommand(Command.LOCK, 5).async(new KAAS_CommandCallback());
        // async returns before the result arrives, so this wait is what lets the LOCK take effect
        // before isLocked is read again.
        print("sendCommand LOCK, delivered to the managed side", ManagedRuntime.awaitDelivery(1, 10000));
        print("vehicle locked", car.isLocked());

        print("discoverVehicleData", kaas.discoverVehicleData().sync());
        print("readVehicleData", kaas.readVehicleData(new SynthesisRequest(Item.ODOMETER, Item.DOORS_LOCKED)).sync());
        // take(2) keeps two SPEED change events and toList gathers them, so the call blocks until
        // both have arrived.
        print("vehicleDataChanged", kaas.vehicleDataChanged(new SynthesisChangedRequest()
                .addItem(Item.SPEED, new SynthesisChangedOptions())).reactivex().take(2).toList().blockingGet());

        print("disconnectVehicle", kaas.disconnectVehicle().sync());
        print("vehicle links", car.links());
        // Revokes the same key selected earlier, by its id, before the session is closed and the
        // backend stopped.
        print("revokeVirtualKey", kaas.revokeVirtualKey(new RevokeVirtualKeyRequest(keys.get(0).getId())).sync());
        print("closeSession", kaas.closeSession().sync());
        backend.stop();
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
