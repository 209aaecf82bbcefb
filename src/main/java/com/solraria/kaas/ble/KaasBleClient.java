package com.solraria.kaas.ble;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.solraria.kaas.ble.internal.scan.KaasScanResult;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds KaaS devices by their Bluetooth name and keeps one {@link KaasDevice} per name once found.
 */
public final class KaasBleClient {

    public enum State {
        BLUETOOTH_NOT_AVAILABLE,
        LOCATION_PERMISSION_NOT_GRANTED,
        BLUETOOTH_NOT_ENABLED,
        LOCATION_SERVICES_NOT_ENABLED,
        READY
    }

    private final RxBleClient rxBleClient;
    private final Map<String, KaasDevice> devices = new ConcurrentHashMap<>();

    public KaasBleClient(RxBleClient rxBleClient) {
        this.rxBleClient = rxBleClient;
    }

    /**
     * The device of that name, or null when no scan has found it yet.
     */
    public KaasDevice getKaasDevice(String bluetoothName) {
        return devices.get(bluetoothName);
    }

    /**
     * Scans until a device of that name advertises; runs until disposed otherwise.
     */
    public Single<KaasScanResult> scanKaasDevice(String bluetoothName) {
        return rxBleClient.scanBleDevices(
                        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                        new ScanFilter.Builder().setDeviceName(bluetoothName).build())
                .firstOrError()
                .map(scanResult -> new KaasScanResult(devices.computeIfAbsent(bluetoothName,
                        name -> new KaasDevice(scanResult.getBleDevice()))));
    }

    /**
     * The adapter's state changes.
     */
    public Flowable<State> observeStateChanges() {
        return rxBleClient.observeStateChanges()
                .map(state -> State.valueOf(state.name()))
                .toFlowable(BackpressureStrategy.LATEST);
    }
}
