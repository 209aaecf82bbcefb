/*
 * Stand-in for the phone's Bluetooth LE radio as RxAndroidBle exposes it (RxBleClient): the
 * adapter state and scans that find the vehicles it holds (see Vehicle) while they are in range.
 */
package standin.vehicle;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleScanResult;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.BackgroundScanner;
import com.polidea.rxandroidble2.scan.IsConnectable;
import com.polidea.rxandroidble2.scan.ScanCallbackType;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Imitates the Bluetooth adapter: vehicles added here are found by scans every 100 ms while in
 * range and READY, and leaving READY drops every vehicle's link and fails new scans with a
 * BleScanException.
 */
public final class FakeRxBleClient extends RxBleClient {

    /** How often a vehicle in range advertises. */
    private static final long ADVERTISING_MILLIS = 100;
    /** BleScanException reasons for the states other than READY, by ordinal. */
    private static final int[] SCAN_ERRORS = {BleScanException.BLUETOOTH_NOT_AVAILABLE,
            BleScanException.LOCATION_PERMISSION_MISSING, BleScanException.BLUETOOTH_DISABLED,
            BleScanException.LOCATION_SERVICES_DISABLED};

    private final Map<String, Vehicle> vehicles = new ConcurrentHashMap<>();
    private final Subject<State> stateChanges = PublishSubject.<State>create().toSerialized();
    private volatile State state = State.READY;

    /**
     * A new vehicle, in range, locked, that executes the given command values (e.g. 1 LOCK,
     * 2 UNLOCK).
     */
    public Vehicle addVehicle(String bluetoothName, Vehicle.Module module, int... allowedCommands) {
        Vehicle vehicle = new Vehicle(this, bluetoothName,
                String.format("4B:61:61:73:00:%02X", vehicles.size() + 1), module, allowedCommands);
        vehicles.put(bluetoothName, vehicle);
        return vehicle;
    }

    /**
     * Changes the adapter state; any state but READY drops every link.
     */
    public void setState(State state) {
        this.state = state;
        if (state != State.READY) {
            vehicles.values().forEach(Vehicle::drop);
        }
        stateChanges.onNext(state);
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public Observable<State> observeStateChanges() {
        return stateChanges;
    }

    /** Whether anyone follows the adapter state, which, as in RxAndroidBle, sends changes only. */
    public boolean isStateObserved() {
        return stateChanges.hasObservers();
    }

    @Override
    public Observable<ScanResult> scanBleDevices(ScanSettings scanSettings, ScanFilter... scanFilters) {
        if (state != State.READY) {
            return Observable.error(new BleScanException(SCAN_ERRORS[state.ordinal()]));
        }
        // Scan settings are ignored, only the device name of a filter is matched, and RSSI is
        // fixed at -60, whereas RxAndroidBle applies the settings, every filter field that is set
        // and the measured signal.
        return Observable.interval(0, ADVERTISING_MILLIS, TimeUnit.MILLISECONDS)
                .flatMapIterable(tick -> vehicles.values())
                .filter(vehicle -> vehicle.isInRange() && state == State.READY && matches(vehicle, scanFilters))
                .map(vehicle -> new ScanResult(vehicle, -60, System.nanoTime(),
                        ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, null, IsConnectable.CONNECTABLE));
    }

    private static boolean matches(Vehicle vehicle, ScanFilter... scanFilters) {
        for (ScanFilter filter : scanFilters) {
            if (filter.getDeviceName() == null || filter.getDeviceName().equals(vehicle.getName())) {
                return true;
            }
        }
        return scanFilters.length == 0;
    }

    /**
     * Throws here, like the other overrides below; RxAndroidBle returns a device for the address.
     */
    @Override
    public RxBleDevice getBleDevice(String macAddress) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<RxBleDevice> getBondedDevices() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<RxBleDevice> getConnectedPeripherals() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<RxBleScanResult> scanBleDevices(UUID... filterServiceUUIDs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BackgroundScanner getBackgroundScanner() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isScanRuntimePermissionGranted() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnectRuntimePermissionGranted() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getRecommendedScanRuntimePermissions() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getRecommendedConnectRuntimePermissions() {
        throw new UnsupportedOperationException();
    }
}
