package com.solraria.kaas.ble.internal.connection.rcktwo;

import com.polidea.rxandroidble2.RxBleConnection;
import com.solraria.kaas.ble.KaasBleConnection;

/**
 * The connection to an RCK_2 module: transfer and auth services.
 */
public final class RckTwoBleConnection extends KaasBleConnection {

    public RckTwoBleConnection(RxBleConnection connection, int mtu) {
        super(connection, mtu);
    }
}
