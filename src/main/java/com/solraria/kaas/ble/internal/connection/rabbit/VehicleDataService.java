/*
 * Turns vehicle data calls into op-token messages on one GATT channel and decodes the answers.
 * Discover and get go through request, which draws a fresh token, listens for the answer op with
 * that token and only then writes, so an answer cannot arrive before the listener. A subscription
 * writes a SUBSCRIBE with token 0, passes on every DATA message until cancelled, and then fires an
 * UNSUBSCRIBE. Get answers and DATA messages share the values decoder.
 */
package com.solraria.kaas.ble.internal.connection.rabbit;

import android.util.SparseArray;

import com.solraria.kaas.ble.internal.connection.GattChannel;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.request.GetVehicleDataRequest;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.request.SubscribeVehicleDataRequest;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.request.SubscriptionOptions;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.response.DiscoverVehicleDataResponse;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.response.VehicleDataItemResponse;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.response.VehicleDataResponse;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Vehicle data of a RABBIT module. Messages are op | token | body, big-endian; an answer has the
 * op with bit 7 set and the request's token:
 * DISCOVER (1) -> count | item id (u16)...;
 * GET (2) count | item id (u16)... -> values;
 * SUBSCRIBE (3) count (0: every item on change) | per item: id (u16) | on change (u8) |
 * period s (u32, 0: none) | high (f64, NaN: none) | low (f64, NaN: none), not answered; the
 * vehicle then sends DATA (5), token 0, with values; UNSUBSCRIBE (4) stops it.
 * Values = count | per item: id (u16) | error (u8), and when 0: value (f64) | timestamp s (u32) |
 * unit length | unit name.
 */
public final class VehicleDataService {

    private static final byte DISCOVER = 1;
    private static final byte GET = 2;
    private static final byte SUBSCRIBE = 3;
    private static final byte UNSUBSCRIBE = 4;
    private static final byte DATA = 5;
    /**
     * OR-ed into an op to match its answer, e.g. GET (2) is answered as 0x82; the result is cast
     * to byte because m[0] is signed and 0x82 reads as -126.
     */
    private static final int ANSWER = 0x80;

    private final GattChannel channel;
    /**
     * Tokens are one byte, so they wrap after 256 requests; an answer is matched by op and token
     * together.
     */
    private final AtomicInteger tokens = new AtomicInteger();

    public VehicleDataService(GattChannel channel) {
        this.channel = channel;
    }

    public Single<DiscoverVehicleDataResponse> discoverVehicleData() {
        return request(DISCOVER, new byte[0]).map(body -> {
            List<Long> items = new ArrayList<>();
            // Item ids are read as unsigned 16-bit values, so 0xFFFF becomes 65535 rather than -1.
            for (int count = body.get() & 0xff; count > 0; count--) {
                items.add((long) (body.getShort() & 0xffff));
            }
            return new DiscoverVehicleDataResponse(items);
        });
    }

    public Single<VehicleDataResponse> requestVehicleData(GetVehicleDataRequest request) {
        // One count byte plus two bytes per item, e.g. three items take 7 bytes; putShort keeps
        // only the low 16 bits of each id.
        ByteBuffer body = ByteBuffer.allocate(1 + 2 * request.getItems().size()).put((byte) request.getItems().size());
        for (Long item : request.getItems()) {
            body.putShort(item.shortValue());
        }
        // The answer must come within the request's timeout in seconds or the Single fails;
        // discoverVehicleData sets no such limit.
        return request(GET, body.array())
                .timeout(request.getTimeout(), TimeUnit.SECONDS)
                .map(VehicleDataService::values);
    }

    /**
     * Subscribes to the request's items (every item on change when null) and emits what the
     * vehicle sends until cancelled.
     */
    public Flowable<VehicleDataResponse> vehicleDataReceived(SubscribeVehicleDataRequest request) {
        Map<Integer, SubscriptionOptions> items = request == null ? null : request.getItemSubscriptions();
        // Each item takes 23 bytes (id 2, on change 1, period 4, high 8, low 8), so two items need
        // 1 + 46 = 47 bytes; a null request sends count 0, asking for every item on change.
        ByteBuffer body = ByteBuffer.allocate(1 + (items == null ? 0 : 23 * items.size()))
                .put((byte) (items == null ? 0 : items.size()));
        if (items != null) {
            for (Map.Entry<Integer, SubscriptionOptions> item : items.entrySet()) {
                SubscriptionOptions options = item.getValue();
                // Unset options fall back to the protocol's none values: on change 0, period 0 and
                // NaN thresholds.
                body.putShort(item.getKey().shortValue())
                        .put((byte) (Boolean.TRUE.equals(options.getOnChange()) ? 1 : 0))
                        .putInt(options.getPeriod() == null ? 0 : options.getPeriod())
                        .putDouble(options.getHighThreshold() == null ? Double.NaN : options.getHighThreshold())
                        .putDouble(options.getLowThreshold() == null ? Double.NaN : options.getLowThreshold());
            }
        }
        // mergeWith subscribes the DATA filter before the SUBSCRIBE write, so no early value is
        // missed; a failed write fails the whole stream.
        return channel.messages()
                .filter(m -> m[0] == DATA)
                .map(m -> values(ByteBuffer.wrap(m, 2, m.length - 2)))
                .mergeWith(channel.write(message(SUBSCRIBE, (byte) 0, body.array())).ignoreElement())
                .doOnCancel(() -> channel.write(message(UNSUBSCRIBE, (byte) 0, new byte[0]))
                        .subscribe(m -> { }, e -> { }));
    }

    private Single<ByteBuffer> request(byte op, byte[] body) {
        return Single.defer(() -> {
            // The token is drawn inside defer, so each subscription, a retry included, gets a new
            // one.
            byte token = (byte) tokens.incrementAndGet();
            return channel.messages()
                    .filter(m -> m[0] == (byte) (op | ANSWER) && m[1] == token)
                    .map(m -> ByteBuffer.wrap(m, 2, m.length - 2))
                    .mergeWith(channel.write(message(op, token, body)).ignoreElement())
                    .firstOrError();
        });
    }

    private static byte[] message(byte op, byte token, byte[] body) {
        return ByteBuffer.allocate(2 + body.length).put(op).put(token).put(body).array();
    }

    /**
     * An item with a nonzero error carries no value, timestamp or unit, so reading moves straight
     * to the next item. Entries are grouped by id with repeats kept in order, e.g. id 7 sent twice
     * gives a list of two.
     */
    private static VehicleDataResponse values(ByteBuffer in) {
        SparseArray<List<VehicleDataItemResponse>> items = new SparseArray<>();
        for (int count = in.get() & 0xff; count > 0; count--) {
            int id = in.getShort() & 0xffff;
            int error = in.get() & 0xff;
            VehicleDataItemResponse item;
            if (error != 0) {
                item = new VehicleDataItemResponse(error, null, null, null);
            } else {
                double value = in.getDouble();
                // The timestamp is unsigned 32-bit seconds, masked into a long so values above
                // 2^31 stay positive.
                long timestamp = in.getInt() & 0xffffffffL;
                byte[] unit = new byte[in.get() & 0xff];
                in.get(unit);
                item = new VehicleDataItemResponse(null, value, timestamp, new String(unit, StandardCharsets.US_ASCII));
            }
            if (items.get(id) == null) {
                items.put(id, new ArrayList<>());
            }
            items.get(id).add(item);
        }
        return new VehicleDataResponse(items);
    }
}
