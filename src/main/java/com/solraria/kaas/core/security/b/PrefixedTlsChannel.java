/*
 * Sits in front of a TlsCommunication and optionally marks payloads with one prefix byte. When
 * prefixed is set, outgoing data gets the prefix in front, and incoming payloads whose first byte
 * equals the prefix lose it. When it is not set, bytes pass through unchanged both ways. Outgoing
 * bytes are wrapped in a TlsWriteDataRequest, and incoming payloads end up in a
 * CipheredDataContainer.
 */
package com.solraria.kaas.core.security.b;

import androidx.annotation.NonNull;

import com.solraria.kaas.core.security.CipheredDataContainer;
import com.solraria.kaas.core.security.TlsCommunication;
import com.solraria.kaas.core.security.TlsDataContainer;
import com.solraria.kaas.core.security.TlsWriteDataRequest;
import com.solraria.kaas.core.security.TlsWriteDataResponse;

import io.reactivex.Flowable;
import io.reactivex.Single;

public final class PrefixedTlsChannel implements TlsChannel {
    private final TlsCommunication communication;
    /**
     * Though not final, prefix and prefixed are set only in the constructor here.
     */
    private byte prefix;
    private boolean prefixed;

    public PrefixedTlsChannel(@NonNull TlsCommunication communication, boolean prefixed, byte prefix) {
        this.communication = communication;
        this.prefix = prefix;
        this.prefixed = prefixed;
    }

    @Override
    @NonNull
    public Single<TlsWriteDataResponse> writeData(@NonNull byte[] data) {
        // The array reference is captured now, but the prefixing runs on each subscription.
        return Single.just(data)
                .map((bytes) -> {
                    if (prefixed) {
                        // With prefix 0x7F, data {0x10, 0x20} becomes {0x7F, 0x10, 0x20}. An empty
                        // array becomes just {0x7F}.
                        final byte[] result = new byte[bytes.length + 1];
                        result[0] = prefix;
                        System.arraycopy(bytes, 0, result, 1, bytes.length);
                        return result;
                    } else {
                        return bytes;
                    }
                })
                .map(TlsWriteDataRequest::build)
                .flatMap(communication::writeData);
    }

    @Override
    @NonNull
    public Flowable<CipheredDataContainer> dataReceived() {
        return communication.dataReceived()
                .map(TlsDataContainer::getPayload)
                .map(data -> {
                    final boolean hasPrefix;
                    if (prefixed) {
                        // Only a payload starting with the prefix byte is stripped; one without it
                        // passes through whole.
                        hasPrefix = data[0] == prefix;
                    } else {
                        hasPrefix = false;
                    }

                    if (hasPrefix) {
                        // With prefix 0x7F, {0x7F, 0x10} becomes {0x10}, and a payload made only
                        // of the prefix becomes empty.
                        final byte[] result = new byte[data.length - 1];
                        System.arraycopy(data, 1, result, 0, data.length - 1);
                        return result;
                    } else {
                        return data;
                    }
                })
                .map(CipheredDataContainer::new);
    }
}
