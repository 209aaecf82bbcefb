package com.solraria.kaas.core.security;

import io.reactivex.Flowable;
import io.reactivex.Single;

/**
 * The link to a Desfire card: bytes to the card, and the card's bytes back.
 */
public interface DesfireCommunication {

    Single<DesfireWriteDataResponse> writeData(DesfireWriteDataRequest request);

    Flowable<DesfireDataContainer> dataReceived();
}
