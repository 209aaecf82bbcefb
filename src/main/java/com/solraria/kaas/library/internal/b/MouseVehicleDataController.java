/*
 * Every method reaches the module through the TransferService of the connection, which must be a
 * RabbitBleConnection or the cast throws ClassCastException. Each answer goes through content,
 * which turns an unsuccessful error code into an IOException that errors the Single or Flowable.
 * Its JSON then goes through toSynthesisResponse, which builds one reading per item. A read with
 * no request fetches the id list first, so it takes two round trips.
 */
package com.solraria.kaas.library.internal.b;

import com.solraria.kaas.ble.KaasBleConnection;
import com.solraria.kaas.ble.internal.connection.rabbit.RabbitBleConnection;
import com.solraria.kaas.ble.internal.connection.rabbit.TransferService;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Notification;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Request;
import com.solraria.kaas.ble.internal.connection.rabbit.transfer.Response;
import com.solraria.kaas.library.external.Item;
import com.solraria.kaas.library.external.SynthesisChangedRequest;
import com.solraria.kaas.library.external.SynthesisObject;
import com.solraria.kaas.library.external.SynthesisRequest;
import com.solraria.kaas.library.external.SynthesisResponse;
import com.solraria.kaas.library.external.Unit;
import com.google.gson.Gson;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.joda.time.DateTime;

/**
 * Vehicle data of MOUSE modules, which serve it as JSON over transfer resources: vd/items lists
 * the item ids, vd/read answers the values of the posted ids, vd/changed notifies new values.
 */
public final class MouseVehicleDataController implements VehicleDataController {

    private static final URI ITEMS = URI.create("vd/items");
    private static final URI READ = URI.create("vd/read");

    /**
     * One Gson instance serves every call, and it fills ItemJson by field name, so the module's
     * JSON keys must match those names.
     */
    private final Gson gson = new Gson();

    @Inject
    public MouseVehicleDataController() {
    }

    @Override
    public Single<SynthesisResponse> readVehicleData(KaasBleConnection kaasBleConnection, SynthesisRequest synthesisRequest) {
        TransferService transferService = ((RabbitBleConnection) kaasBleConnection).getTransferService();
        // A request's ids are unboxed into a long array, which Gson writes as a plain JSON array:
        // ids 1 and 4 post [1,4], and a request without items posts [].
        Single<long[]> ids = synthesisRequest == null
                ? itemIds(transferService)
                : Single.just(synthesisRequest.getItemList().stream().mapToLong(Long::longValue).toArray());
        // flatMap makes the read wait for the ids, so a failed id fetch skips the read; both
        // requests time out after five seconds.
        return ids.flatMap(list -> transferService.send(new Request.Builder(READ)
                        .post(gson.toJson(list).getBytes(StandardCharsets.UTF_8))
                        .timeout(5, TimeUnit.SECONDS)
                        .build()))
                .map(response -> toSynthesisResponse(content(response), null));
    }

    @Override
    public Single<List<Item>> discoverVehicleData(KaasBleConnection kaasBleConnection) {
        return itemIds(((RabbitBleConnection) kaasBleConnection).getTransferService()).map(ids -> {
            List<Item> items = new ArrayList<>();
            for (long id : ids) {
                items.add(Item.valueOf(id));
            }
            return items;
        });
    }

    @Override
    public Flowable<SynthesisResponse> vehicleDataChanged(KaasBleConnection kaasBleConnection, SynthesisChangedRequest synthesisChangedRequest) {
        TransferService transferService = ((RabbitBleConnection) kaasBleConnection).getTransferService();
        // The pattern is vd/changed with its slash escaped as in a regular expression. A failing
        // notification throws inside map, which ends the whole stream with an error. The filter
        // keeps callers from seeing empty responses when no followed item changed.
        return transferService.observeResource(new Notification.Builder("vd\\/changed").build())
                .map(notification -> toSynthesisResponse(content(notification), synthesisChangedRequest))
                .filter(synthesisResponse -> !synthesisResponse.getItems().isEmpty());
    }

    /**
     * Reads the item id list; for example, the body [1,2,3] gives the array {1, 2, 3}.
     */
    private Single<long[]> itemIds(TransferService transferService) {
        return transferService.send(new Request.Builder(ITEMS).get().timeout(5, TimeUnit.SECONDS).build())
                .map(response -> gson.fromJson(content(response), long[].class));
    }

    private static String content(Response response) throws IOException {
        // The error code is checked before the body is read, so the body of an error answer is
        // never parsed.
        if (!response.getErrorCode().isSuccessful()) {
            throw new IOException("Vehicle data request failed: " + response.getErrorCode());
        }
        return new String(response.getContent(), StandardCharsets.UTF_8);
    }

    /**
     * Items the request does not follow are left out; a null request keeps them all.
     */
    private SynthesisResponse toSynthesisResponse(String json, SynthesisChangedRequest followed) {
        SynthesisResponse synthesisResponse = new SynthesisResponse();
        for (ItemJson itemJson : gson.fromJson(json, ItemJson[].class)) {
            // The entry is looked up under the id cast to int, and a missing entry skips the item.
            if (followed != null && followed.getItemSynthesisChanged().get((int) itemJson.id) == null) {
                continue;
            }
            SynthesisObject synthesisObject = new SynthesisObject();
            synthesisObject.setError(itemJson.error);
            synthesisObject.setValue(itemJson.value);
            if (itemJson.timestamp != null) {
                // The module sends seconds and DateTime takes milliseconds, so 90 becomes 90000.
                synthesisObject.setTimestamp(new DateTime(itemJson.timestamp * 1000));
            }
            if (itemJson.unit != null) {
                // valueOf needs the exact constant name, such as KILOMETER; any other string
                // throws IllegalArgumentException and fails the whole response.
                synthesisObject.setUnit(Unit.valueOf(itemJson.unit));
            }
            List<SynthesisObject> values = new ArrayList<>();
            values.add(synthesisObject);
            synthesisResponse.addItem(Item.valueOf(itemJson.id), values);
        }
        return synthesisResponse;
    }

    /**
     * One item as the module sends it.
     */
    static final class ItemJson {
        /**
         * A missing id key leaves 0, while the boxed fields below stay null when their key is
         * absent.
         */
        long id;
        Double value;
        String unit;
        Long timestamp;
        Integer error;
    }
}
