/*
 * Adapts the BLE auth service to the security layer's TLS transport: outgoing TLS payloads are
 * sent as they are, and each incoming byte array is wrapped as TLS data.
 */
package com.solraria.kaas.library.internal.c;

import com.solraria.kaas.ble.internal.connection.rabbit.AuthService;
import com.solraria.kaas.core.security.TlsCommunication;
import com.solraria.kaas.core.security.TlsDataContainer;
import com.solraria.kaas.core.security.TlsWriteDataRequest;
import com.solraria.kaas.core.security.TlsWriteDataResponse;

import io.reactivex.Flowable;
import io.reactivex.Single;

final class TlsCommunicationAdapter implements TlsCommunication {

    private final AuthService authService;

    TlsCommunicationAdapter(AuthService authService) {
        this.authService = authService;
    }

    @Override
    public Single<TlsWriteDataResponse> writeData(TlsWriteDataRequest request) {
        // Whatever send emits is dropped and reported as SUCCESSFUL; errors from send reach the
        // TLS layer unchanged.
        return authService.send(request.getPayload())
                .map(bytes -> TlsWriteDataResponse.build(TlsWriteDataResponse.State.SUCCESSFUL));
    }

    @Override
    public Flowable<TlsDataContainer> dataReceived() {
        return authService.receive().map(TlsDataContainer::new);
    }
}
