package com.solraria.kaas.core.security;

import io.reactivex.Flowable;
import io.reactivex.Single;

/**
 * The link the secure session runs over: bytes to the vehicle, and the vehicle's bytes back.
 */
public interface TlsCommunication {

    Single<TlsWriteDataResponse> writeData(TlsWriteDataRequest request);

    Flowable<TlsDataContainer> dataReceived();
}
