/*
 * Checks PrefixedTlsChannel over an in-memory TlsCommunication that records every written payload
 * and replays three fixed incoming messages. With true and prefix byte 5, the channel puts 5 in
 * front of what it writes and removes a leading 5 from what it receives, leaving other data as it
 * is. With false, data passes unchanged both ways.
 */
package com.solraria.kaas.core.security.b;

import static org.junit.Assert.assertArrayEquals;

import com.solraria.kaas.core.security.CipheredDataContainer;
import com.solraria.kaas.core.security.TlsCommunication;
import com.solraria.kaas.core.security.TlsDataContainer;
import com.solraria.kaas.core.security.TlsWriteDataRequest;
import com.solraria.kaas.core.security.TlsWriteDataResponse;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PrefixedTlsChannelTest {

    /**
     * Every channel in the test writes through the same link, so payloads collect here in call
     * order.
     */
    private final List<byte[]> written = new ArrayList<>();
    private final TlsCommunication link = new TlsCommunication() {
        @Override
        public Single<TlsWriteDataResponse> writeData(TlsWriteDataRequest request) {
            written.add(request.getPayload());
            return Single.just(TlsWriteDataResponse.build(TlsWriteDataResponse.State.SUCCESSFUL));
        }

        @Override
        public Flowable<TlsDataContainer> dataReceived() {
            // Each subscription replays the three arrays; the first and the last start with the
            // prefix byte 5.
            return Flowable.just(new byte[]{5, 1, 2}, new byte[]{7, 1}, new byte[]{5}).map(TlsDataContainer::new);
        }
    };

    @Test
    public void prefixIsAddedToEverythingSentAndStrippedOnlyWhereItMatches() {
        PrefixedTlsChannel prefixed = new PrefixedTlsChannel(link, true, (byte) 5);
        prefixed.writeData(new byte[]{1, 2}).blockingGet();
        new PrefixedTlsChannel(link, false, (byte) 5).writeData(new byte[]{1, 2}).blockingGet();
        assertArrayEquals(new byte[]{5, 1, 2}, written.get(0));
        assertArrayEquals(new byte[]{1, 2}, written.get(1));

        List<CipheredDataContainer> received = prefixed.dataReceived().toList().blockingGet();
        assertArrayEquals(new byte[]{1, 2}, received.get(0).getData());
        // Data starting with 7 does not match the prefix and is passed through whole.
        assertArrayEquals(new byte[]{7, 1}, received.get(1).getData());
        // The one-byte message holding only the prefix becomes an empty array once stripped.
        assertArrayEquals(new byte[0], received.get(2).getData());
        List<CipheredDataContainer> plain = new PrefixedTlsChannel(link, false, (byte) 5).dataReceived().toList().blockingGet();
        assertArrayEquals(new byte[]{5, 1, 2}, plain.get(0).getData());
    }
}
