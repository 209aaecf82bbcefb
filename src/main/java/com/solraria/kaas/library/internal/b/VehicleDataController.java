package com.solraria.kaas.library.internal.b;

import com.solraria.kaas.ble.KaasBleConnection;
import com.solraria.kaas.library.external.Item;
import com.solraria.kaas.library.external.SynthesisChangedRequest;
import com.solraria.kaas.library.external.SynthesisRequest;
import com.solraria.kaas.library.external.SynthesisResponse;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

/**
 * Reads, follows and discovers vehicle data over a module's connection.
 */
public interface VehicleDataController {

    /**
     * Reads the requested items once; a null request reads every item the vehicle offers.
     */
    Single<SynthesisResponse> readVehicleData(KaasBleConnection kaasBleConnection, SynthesisRequest synthesisRequest);

    Single<List<Item>> discoverVehicleData(KaasBleConnection kaasBleConnection);

    /**
     * Follows the requested items; a null request follows every item.
     */
    Flowable<SynthesisResponse> vehicleDataChanged(KaasBleConnection kaasBleConnection, SynthesisChangedRequest synthesisChangedRequest);
}
