/*
 * Bridges the library's vehicle data API to the vehicle data service of a BLE connection, which
 * must be a RabbitBleConnection or the cast fails. One-shot reads build a get request, either for
 * every item the vehicle advertises or for a caller's list, and convert the reply. Subscriptions
 * turn per-item change options into a subscribe request and convert each pushed reply the same
 * way. Replies arrive as sparse arrays keyed by item id, each holding a list of readings, and
 * become SynthesisResponse entries keyed by Item.
 */
package com.solraria.kaas.library.internal.b;

import android.util.SparseArray;

import com.solraria.kaas.ble.KaasBleConnection;
import com.solraria.kaas.ble.internal.connection.rabbit.RabbitBleConnection;
import com.solraria.kaas.ble.internal.connection.rabbit.VehicleDataService;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.request.GetVehicleDataRequest;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.request.SubscribeVehicleDataRequest;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.request.SubscriptionOptions;
import com.solraria.kaas.ble.internal.connection.rabbit.vehicledata.response.VehicleDataItemResponse;
import com.solraria.kaas.library.external.Item;
import com.solraria.kaas.library.external.SynthesisChangedOptions;
import com.solraria.kaas.library.external.SynthesisChangedRequest;
import com.solraria.kaas.library.external.SynthesisObject;
import com.solraria.kaas.library.external.SynthesisRequest;
import com.solraria.kaas.library.external.SynthesisResponse;
import com.solraria.kaas.library.external.Unit;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;

public final class VehicleDataSynthesizer implements VehicleDataController {

    @Inject
    public VehicleDataSynthesizer() {
    }

    @Override
    public Single<SynthesisResponse> readVehicleData(KaasBleConnection kaasBleConnection, final SynthesisRequest synthesisRequest) {
        VehicleDataService vehicleDataService = ((RabbitBleConnection) kaasBleConnection)
                .getVehicleDataService();
        Single<GetVehicleDataRequest> getVehicleDataRequestSingle;
        // A null request means read everything: discovery runs first and each advertised item id
        // goes into a fresh request, so two BLE round trips happen instead of one.
        if(synthesisRequest == null) {
            getVehicleDataRequestSingle = vehicleDataService.discoverVehicleData()
                .map(discoverVehicleDataResponse -> {
                    GetVehicleDataRequest getVdRequest = new GetVehicleDataRequest(3);
                    for (Long l : discoverVehicleDataResponse.getItemList()) {
                        getVdRequest.addItem(l);
                    }
                    return getVdRequest;
                });
        } else {
            // A caller's request skips discovery and hands its item list straight to the get
            // request.
            getVehicleDataRequestSingle = Single.just(new GetVehicleDataRequest(
                    5, synthesisRequest.getItemList()));
        }
        // requestVehicleData runs only once the request is built, either at once or after
        // discovery; an error from either step fails the returned Single.
        return getVehicleDataRequestSingle.flatMap(vehicleDataService::requestVehicleData)
                .map(vdResponse -> {
                    SynthesisResponse synthesisResponse = new SynthesisResponse();
                    // The SparseArray is walked by index and keyAt, which visits item ids in
                    // ascending order; each id may carry several readings, all kept in one list.
                    for (int index = 0; index < vdResponse.getVehicleDataItems().size(); index++) {
                        int key;
                        key = vdResponse.getVehicleDataItems().keyAt(index);
                        List<VehicleDataItemResponse> vehicleDataItems = vdResponse
                                .getVehicleDataItems().get(key);
                        List<SynthesisObject> synthesisObjects = new ArrayList<>();
                        for (VehicleDataItemResponse vehicleDataItem : vehicleDataItems) {
                            SynthesisObject synthesisObject = new SynthesisObject();
                            synthesisObject.setError(vehicleDataItem.getError());
                            synthesisObject.setValue(vehicleDataItem.getValue());
                            if (vehicleDataItem.getTimestamp() != null) {
                                // The timestamp is in seconds and DateTime takes milliseconds
                                // since the epoch, so 5 becomes 5000 ms; a null timestamp leaves
                                // the field unset.
                                synthesisObject.setTimestamp(new DateTime(vehicleDataItem.getTimestamp() * 1000));
                            }
                            if (vehicleDataItem.getUnit() != null) {
                                // The unit is resolved by name through valueOf; readings without a
                                // unit leave it unset.
                                synthesisObject.setUnit(Unit.valueOf(vehicleDataItem.getUnit()));
                            }
                            synthesisObjects.add(synthesisObject);
                        }
                        synthesisResponse.addItem(Item.valueOf(key),
                                synthesisObjects);
                    }
                    return synthesisResponse;
                });
    }

    @Override
    public Single<List<Item>> discoverVehicleData(KaasBleConnection kaasBleConnection) {
        VehicleDataService vehicleDataService = ((RabbitBleConnection) kaasBleConnection).getVehicleDataService();
        // Each advertised id arrives as a Long and becomes an Item in the order the service lists
        // them; an empty list gives an empty result.
        return vehicleDataService.discoverVehicleData().map(discoverVehicleDataResponse -> {
            List<Item> items = new ArrayList<>();
            for(Long l : discoverVehicleDataResponse.getItemList()) {
                items.add(Item.valueOf(l));
            }
            return items;
        });
    }

    @Override
    public Flowable<SynthesisResponse> vehicleDataChanged(KaasBleConnection kaasBleConnection,
                                                SynthesisChangedRequest synthesisChangedRequest) {
        VehicleDataService vehicleDataService = ((RabbitBleConnection) kaasBleConnection).
                getVehicleDataService();
        // Stays null when the caller gives no request, and null is then passed to the service as
        // is.
        SubscribeVehicleDataRequest subscribeVehicleDataRequest = null;
        if (synthesisChangedRequest != null) {
            subscribeVehicleDataRequest = new SubscribeVehicleDataRequest();
            SparseArray<SynthesisChangedOptions> itemSynthesisChanged = synthesisChangedRequest
                    .getItemSynthesisChanged();
            for (int index = 0; index < itemSynthesisChanged.size(); index++) {
                Integer key = itemSynthesisChanged.keyAt(index);
                SynthesisChangedOptions synthesisChangedOption = itemSynthesisChanged.get(key);
                // Each item starts from an on-change option, then takes the caller's high and low
                // thresholds, on-change setting and period, under the same item id.
                SubscriptionOptions subscriptionOption = SubscriptionOptions.buildOnChangeOption();
                subscriptionOption.setHighThreshold(synthesisChangedOption.getHighThreshold());
                subscriptionOption.setLowThreshold(synthesisChangedOption.getLowThreshold());
                subscriptionOption.setOnChange(synthesisChangedOption.getOnChange());
                subscriptionOption.setPeriod(synthesisChangedOption.getPeriod());
                subscribeVehicleDataRequest.addItemSubscription(key, subscriptionOption);
            }
        }
        SubscribeVehicleDataRequest finalSubscribeVehicleDataRequest = subscribeVehicleDataRequest;
        // Unlike the reads this is a Flowable: each reply the service pushes becomes its own
        // SynthesisResponse, built with the same conversion as readVehicleData.
        return vehicleDataService.vehicleDataReceived(finalSubscribeVehicleDataRequest).map(vdResponse -> {
            SynthesisResponse synthesisResponse = new SynthesisResponse();
            for (int index = 0; index < vdResponse.getVehicleDataItems().size(); index++) {
                int key;
                key = vdResponse.getVehicleDataItems().keyAt(index);
                List<VehicleDataItemResponse> vehicleDataItems = vdResponse.getVehicleDataItems().get(key);
                List<SynthesisObject> synthesisObjects = new ArrayList<>();
                for (VehicleDataItemResponse vehicleDataItem : vehicleDataItems) {
                    SynthesisObject synthesisObject = new SynthesisObject();
                    synthesisObject.setError(vehicleDataItem.getError());
                    synthesisObject.setValue(vehicleDataItem.getValue());
                    if (vehicleDataItem.getTimestamp() != null) {
                        // Same seconds-to-milliseconds conversion as in the one-shot read.
                        synthesisObject.setTimestamp(new DateTime(vehicleDataItem.getTimestamp() * 1000));
                    }
                    if (vehicleDataItem.getUnit() != null) {
                        synthesisObject.setUnit(Unit.valueOf(vehicleDataItem.getUnit()));
                    }
                    synthesisObjects.add(synthesisObject);
                }
                synthesisResponse.addItem(Item.valueOf(key), synthesisObjects);
            }
            return synthesisResponse;
        });
    }
}
