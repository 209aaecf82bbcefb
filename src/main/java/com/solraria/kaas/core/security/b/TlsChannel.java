package com.solraria.kaas.core.security.b;

import com.solraria.kaas.core.security.CipheredDataContainer;
import com.solraria.kaas.core.security.TlsWriteDataResponse;

import io.reactivex.Flowable;
import io.reactivex.Single;

/**
 * The channel the secure session's bytes travel on.
 */
public interface TlsChannel {

    Single<TlsWriteDataResponse> writeData(byte[] data);

    Flowable<CipheredDataContainer> dataReceived();
}
