/*
 * Stand-in for a vehicle with its KaaS module (RABBIT, MOUSE or RCK_2) as the phone meets it over
 * Bluetooth LE (an RxBleDevice): it advertises while in range, takes and drops links, answers the
 * transfer resources (ECU messages, ECU command records, its clock and RTC sync, MOUSE vehicle
 * data as JSON), is the secure-session peer on the auth characteristic, executes LOCK/UNLOCK sent
 * through the session and serves RABBIT vehicle data, whose values change over time.
 */
package standin.vehicle;

import android.bluetooth.BluetoothDevice;

import com.google.gson.Gson;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.Timeout;
import com.polidea.rxandroidble2.exceptions.BleAlreadyConnectedException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;

import io.reactivex.Observable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Imitates a vehicle module reached as an RxBleDevice. A connection is refused while out of range
 * or while the radio isn't READY, and only one link is open at a time. Writes are handled on a
 * single daemon thread after the response delay and dispatched by characteristic to the transfer
 * resources, the secure session (whose records execute LOCK or UNLOCK) or vehicle data. A 250 ms
 * tick moves the readings and, while linked, pushes changed or subscribed items.
 */
public final class Vehicle implements RxBleDevice {

    static final UUID TRANSFER = uuid(0xab01);
    static final UUID AUTH = uuid(0xab02);
    static final UUID VEHICLE_DATA = uuid(0xab03);

    /** The module types, each its own GATT service. */
    public enum Module {
        RABBIT(uuid(0xaa01), TRANSFER, AUTH, VEHICLE_DATA),
        MOUSE(uuid(0xaa02), TRANSFER, AUTH),
        RCK_2(uuid(0xaa03), TRANSFER, AUTH);

        final UUID service;
        final List<UUID> characteristics;

        Module(UUID service, UUID... characteristics) {
            this.service = service;
            this.characteristics = Arrays.asList(characteristics);
        }
    }

    private static final long TICK_MILLIS = 250;
    private static final int NO_ERROR = 0;
    private static final int BAD_REQUEST = 1;
    private static final int NOT_FOUND = 2;
    private static final String[] UNITS = {null, "KILOMETER", "PERCENT", "VOLT", "NONE", "KILOMETER_PER_HOUR", "CELSIUS"};
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();

    final Module module;
    private final FakeRxBleClient radio;
    private final String name;
    private final String macAddress;
    private final Set<Integer> allowedCommands = new HashSet<>();
    private final KeyPair keyPair;
    private final SecureSessionPeer session;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "vehicle");
        thread.setDaemon(true);
        return thread;
    });
    private final long born = System.currentTimeMillis();
    private final List<String> links = new ArrayList<>();
    private final List<byte[]> ecuMessages = new ArrayList<>();
    private final ArrayDeque<byte[]> ecuCommandRecords = new ArrayDeque<>();
    private final double[] values = {0, 12345, 80, 12.6, 1, 0, 18};
    private final Map<Integer, Subscription> subscriptions = new HashMap<>();
    private volatile boolean inRange = true;
    private volatile long responseDelayMillis;
    private VehicleLink link;
    private boolean locked = true;
    private long highestSerial;
    private long clockOffset;
    private int rtcRequestId = RANDOM.nextInt(Integer.MAX_VALUE);

    Vehicle(FakeRxBleClient radio, String name, String macAddress, Module module, int... allowedCommands) {
        this.radio = radio;
        this.name = name;
        this.macAddress = macAddress;
        this.module = module;
        for (int command : allowedCommands) {
            this.allowedCommands.add(command);
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        session = new SecureSessionPeer(keyPair);
        worker.scheduleAtFixedRate(this::tick, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** The shared device public key, Base64 of its DER SubjectPublicKeyInfo. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    public boolean isInRange() {
        return inRange;
    }

    /** Out of range, the vehicle stops advertising and drops its link. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            drop();
        }
    }

    /** Drops the link as a radio loss would: the phone's connection fails. */
    public void drop() {
        VehicleLink dropped;
        synchronized (this) {
            dropped = link;
            close(dropped, "dropped");
        }
        if (dropped != null) {
            dropped.emitter.tryOnError(new BleDisconnectedException(macAddress, BleDisconnectedException.UNKNOWN_STATUS));
        }
    }

    /** How each link ended and began, oldest first: "open", "closed" (by the phone), "dropped". */
    public synchronized List<String> links() {
        return new ArrayList<>(links);
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    /** The vehicle clock, epoch seconds. */
    public synchronized long clock() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    /** Shifts the clock; the vehicle then asks the phone for a time sync ("rtc/req"). */
    public void shiftClock(long seconds) {
        synchronized (this) {
            clockOffset += seconds;
        }
        worker.execute(() -> notifyResource("rtc/req", new byte[0]));
    }

    /** The ECU messages written to "se/set", in order. */
    public synchronized List<byte[]> ecuMessages() {
        return new ArrayList<>(ecuMessages);
    }

    /** Delays every answer, as a slow vehicle would. */
    public void setResponseDelay(long millis) {
        responseDelayMillis = millis;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
        return Observable.create(emitter -> {
            synchronized (this) {
                if (!inRange || radio.getState() != RxBleClient.State.READY) {
                    throw new BleDisconnectedException(macAddress, BleDisconnectedException.UNKNOWN_STATUS);
                }
                if (link != null) {
                    throw new BleAlreadyConnectedException(macAddress);
                }
                link = new VehicleLink(this, emitter);
                links.add("open");
            }
            VehicleLink opened = link;
            emitter.setCancellable(() -> {
                synchronized (this) {
                    close(opened, "closed");
                }
            });
            emitter.onNext(opened);
        });
    }

    private void close(VehicleLink closed, String how) {
        if (closed != null && closed == link) {
            closed.open = false;
            link = null;
            session.reset();
            subscriptions.clear();
            links.add(how);
        }
    }

    void receive(VehicleLink from, UUID characteristic, byte[] message) {
        worker.schedule(() -> handle(from, characteristic, message), responseDelayMillis, TimeUnit.MILLISECONDS);
    }

    private synchronized void handle(VehicleLink from, UUID characteristic, byte[] message) {
        if (from != link) {
            return;
        }
        byte[] answer;
        if (characteristic.equals(TRANSFER)) {
            answer = transfer(message);
        } else if (characteristic.equals(AUTH)) {
            answer = auth(message);
        } else {
            answer = vehicleData(message);
        }
        if (answer != null) {
            from.notify(characteristic, answer);
        }
    }

    // Transfer: method (1 GET, 2 POST) | token | uri length | uri | payload -> 0x10 | token | error | content
    private byte[] transfer(byte[] message) {
        ByteBuffer in = ByteBuffer.wrap(message);
        String method = in.get() == 1 ? "GET " : "POST ";
        byte token = in.get();
        byte[] uri = new byte[in.get() & 0xff];
        in.get(uri);
        byte[] payload = new byte[in.remaining()];
        in.get(payload);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int error = resource(method + new String(uri, StandardCharsets.UTF_8), payload, content);
        return ByteBuffer.allocate(3 + content.size()).put((byte) 0x10).put(token).put((byte) error)
                .put(content.toByteArray()).array();
    }

    private int resource(String request, byte[] payload, ByteArrayOutputStream content) {
        if (request.contains(" vd/") && module != Module.MOUSE) {
            return NOT_FOUND;
        }
        switch (request) {
            case "GET se/msg_id":
                content.writeBytes(ByteBuffer.allocate(4).putInt((int) highestSerial).array());
                return NO_ERROR;
            case "POST se/set":
                if (payload.length < 4) {
                    return BAD_REQUEST;
                }
                ecuMessages.add(payload);
                highestSerial = Math.max(highestSerial, ByteBuffer.wrap(payload).getInt() & 0xffffffffL);
                return NO_ERROR;
            case "GET se/get":
            case "GET se/get/1":
                if (ecuCommandRecords.isEmpty()) {
                    return NOT_FOUND;
                }
                content.writeBytes(ecuCommandRecords.poll());
                return NO_ERROR;
            case "GET rtc/get":
                content.writeBytes(ByteBuffer.allocate(8).putInt((int) clock()).putInt(rtcRequestId).array());
                return NO_ERROR;
            case "POST rtc/set":
                ByteBuffer sync = ByteBuffer.wrap(payload);
                if (payload.length != 9 || sync.getInt() != rtcRequestId) {
                    return BAD_REQUEST;
                }
                clockOffset = (sync.getInt() & 0xffffffffL) - System.currentTimeMillis() / 1000;
                rtcRequestId = RANDOM.nextInt(Integer.MAX_VALUE);
                return NO_ERROR;
            case "GET vd/items":
                content.writeBytes(GSON.toJson(new int[]{1, 2, 3, 4, 5, 6}).getBytes(StandardCharsets.UTF_8));
                return NO_ERROR;
            case "POST vd/read":
                content.writeBytes(json(GSON.fromJson(new String(payload, StandardCharsets.UTF_8), int[].class)));
                return NO_ERROR;
            default:
                return NOT_FOUND;
        }
    }

    private void notifyResource(String resource, byte[] content) {
        VehicleLink current;
        synchronized (this) {
            current = link;
        }
        if (current != null) {
            byte[] name = resource.getBytes(StandardCharsets.UTF_8);
            current.notify(TRANSFER, ByteBuffer.allocate(2 + name.length + content.length)
                    .put((byte) 0x20).put((byte) name.length).put(name).put(content).array());
        }
    }

    // RABBIT and MOUSE put the key's slot id before each message; the answer carries it back.
    private byte[] auth(byte[] message) {
        int prefix = module == Module.RCK_2 ? 0 : 1;
        byte[] answer;
        try {
            answer = session.onMessage(Arrays.copyOfRange(message, prefix, message.length), this::execute);
        } catch (GeneralSecurityException e) {
            answer = new byte[]{0x15, 2, 51};
        }
        if (answer == null) {
            return null;
        }
        return ByteBuffer.allocate(prefix + answer.length).put(message, 0, prefix).put(answer).array();
    }

    // A command [value] -> [value, 0 SUCCESSFUL | 1 NOT_ALLOWED]; executing one leaves an ECU command record.
    private byte[] execute(byte[] command) {
        int value = command[0] & 0xff;
        if (!allowedCommands.contains(value) || value != 1 && value != 2) {
            return new byte[]{command[0], 1};
        }
        locked = value == 1;
        ecuCommandRecords.add(ByteBuffer.allocate(6).put(command[0]).put((byte) 0).putInt((int) clock()).array());
        worker.execute(() -> notifyResource("se/get/1", new byte[0]));
        return new byte[]{command[0], 0};
    }

    // RABBIT vehicle data: op | token | body, the format of the phone's VehicleDataService.
    private byte[] vehicleData(byte[] message) {
        ByteBuffer in = ByteBuffer.wrap(message);
        byte op = in.get();
        byte token = in.get();
        int count = in.hasRemaining() ? in.get() & 0xff : 0;
        List<Integer> items = new ArrayList<>();
        switch (op) {
            case 1:
                for (int id = 1; id < values.length; id++) {
                    items.add(id);
                }
                ByteBuffer ids = ByteBuffer.allocate(3 + 2 * items.size()).put((byte) 0x81).put(token).put((byte) items.size());
                items.forEach(id -> ids.putShort(id.shortValue()));
                return ids.array();
            case 2:
                for (; count > 0; count--) {
                    items.add(in.getShort() & 0xffff);
                }
                return values((byte) 0x82, token, items);
            case 3:
                for (int id = 1; count == 0 && id < values.length; id++) {
                    subscriptions.put(id, new Subscription(true, 0, Double.NaN, Double.NaN));
                }
                for (; count > 0; count--) {
                    subscriptions.put(in.getShort() & 0xffff,
                            new Subscription(in.get() == 1, in.getInt(), in.getDouble(), in.getDouble()));
                }
                return null;
            default:
                subscriptions.clear();
                return null;
        }
    }

    private byte[] values(byte op, byte token, List<Integer> items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(op);
        out.write(token);
        out.write(items.size());
        for (int id : items) {
            boolean known = id > 0 && id < values.length;
            out.writeBytes(ByteBuffer.allocate(3).putShort((short) id).put((byte) (known ? 0 : 1)).array());
            if (known) {
                out.writeBytes(ByteBuffer.allocate(13).putDouble(values[id]).putInt((int) clock())
                        .put((byte) UNITS[id].length()).array());
                out.writeBytes(UNITS[id].getBytes(StandardCharsets.US_ASCII));
            }
        }
        return out.toByteArray();
    }

    private byte[] json(int[] items) {
        List<DataItem> read = new ArrayList<>();
        for (int id : items) {
            boolean known = id > 0 && id < values.length;
            read.add(known ? new DataItem(id, values[id], UNITS[id], clock(), null) : new DataItem(id, null, null, null, 1));
        }
        return GSON.toJson(read).getBytes(StandardCharsets.UTF_8);
    }

    private synchronized void tick() {
        double seconds = (System.currentTimeMillis() - born) / 1000.0;
        double[] before = values.clone();
        values[5] = round(50 + 30 * Math.sin(seconds / 5), 10);
        values[1] = round(values[1] + values[5] * TICK_MILLIS / 3_600_000.0, 1000);
        values[2] = round(Math.max(0, 80 - seconds / 60), 100);
        values[3] = round(12.6 + 0.3 * Math.sin(seconds / 3), 100);
        values[4] = locked ? 1 : 0;
        values[6] = round(18 + 2 * Math.sin(seconds / 30), 10);
        if (link == null) {
            return;
        }
        List<Integer> changed = new ArrayList<>();
        List<Integer> due = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int id = 1; id < values.length; id++) {
            if (values[id] != before[id]) {
                changed.add(id);
            }
            Subscription subscription = subscriptions.get(id);
            if (subscription != null && subscription.due(values[id] != before[id], values[id], now)) {
                due.add(id);
            }
        }
        if (module == Module.MOUSE && !changed.isEmpty()) {
            notifyResource("vd/changed", json(changed.stream().mapToInt(Integer::intValue).toArray()));
        } else if (!due.isEmpty()) {
            link.notify(VEHICLE_DATA, values((byte) 5, (byte) 0, due));
        }
    }

    private static double round(double value, int scale) {
        return (double) Math.round(value * scale) / scale;
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-4b61-6173-8000-000000000000", id));
    }

    /** One subscribed item: sent on change and/or each period, within its thresholds if any. */
    private static final class Subscription {

        final boolean onChange;
        final long periodMillis;
        final double high;
        final double low;
        long sent;

        Subscription(boolean onChange, int periodSeconds, double high, double low) {
            this.onChange = onChange;
            this.periodMillis = periodSeconds * 1000L;
            this.high = high;
            this.low = low;
        }

        boolean due(boolean changed, double value, long now) {
            boolean time = onChange && changed || periodMillis > 0 && now - sent >= periodMillis;
            boolean inBand = Double.isNaN(high) && Double.isNaN(low) || value >= high || value <= low;
            if (time && inBand) {
                sent = now;
                return true;
            }
            return false;
        }
    }

    /** A MOUSE vehicle data item, as JSON. */
    private static final class DataItem {

        final long id;
        final Double value;
        final String unit;
        final Long timestamp;
        final Integer error;

        DataItem(long id, Double value, String unit, Long timestamp, Integer error) {
            this.id = id;
            this.value = value;
            this.unit = unit;
            this.timestamp = timestamp;
            this.error = error;
        }
    }

    /**
     * Connecting with a Timeout throws in this stub; RxAndroidBle connects and fails only when the
     * timeout passes.
     */
    @Override
    public Observable<RxBleConnection> establishConnection(boolean autoConnect, Timeout timeout) {
        throw new UnsupportedOperationException();
    }

    /**
     * Connection state isn't tracked here, so this throws, whereas RxAndroidBle emits each
     * connection state change.
     */
    @Override
    public Observable<RxBleConnection.RxBleConnectionState> observeConnectionStateChanges() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws here, whereas RxAndroidBle returns the current connection state.
     */
    @Override
    public RxBleConnection.RxBleConnectionState getConnectionState() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws here, unlike RxAndroidBle, which returns the Android BluetoothDevice.
     */
    @Override
    public BluetoothDevice getBluetoothDevice() {
        throw new UnsupportedOperationException();
    }
}
