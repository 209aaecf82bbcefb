package com.solraria.kaas.library.internal.d.d;

import com.solraria.kaas.ble.internal.connection.rabbit.TransferService;
import com.solraria.kaas.core.VirtualKeyPrivate;

import io.reactivex.Single;

/**
 * Keeps a vehicle's clock in step with the backend's.
 */
public interface TimeSynchronisationController {

    /**
     * Compares the vehicle's clock with the backend's time and sets it when they drifted apart.
     */
    Single<TimeSynchronisationResult> synchronise(TransferService transferService, VirtualKeyPrivate virtualKey);

    /**
     * Synchronises again each time the vehicle asks for it, until {@link #stop()}.
     */
    void synchroniseOnRequest(TransferService transferService, VirtualKeyPrivate virtualKey);

    void stop();
}
