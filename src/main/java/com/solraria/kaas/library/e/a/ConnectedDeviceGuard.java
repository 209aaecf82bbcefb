/*
 * Gates a reactive chain on the BLE link: requireConnected yields a flatMap step that passes a
 * virtual key through only while its device, found by Bluetooth name, reports a connected state.
 * As a result parser it maps every state and payload to a successful command result.
 */
package com.solraria.kaas.library.e.a;

import com.solraria.kaas.ble.KaasBleClient;
import com.solraria.kaas.ble.KaasDevice;
import com.solraria.kaas.core.VirtualKeyPrivate;
import com.solraria.kaas.library.exception.ble.KaaSBleNotConnectedException;
import com.solraria.kaas.library.external.CommandResult;
import com.solraria.kaas.library.internal.e.CommandResultParser;

import io.reactivex.Single;
import io.reactivex.functions.Function;

public final class ConnectedDeviceGuard implements CommandResultParser {

    public static Function<VirtualKeyPrivate, Single<VirtualKeyPrivate>> requireConnected(KaasBleClient kaasBleClient) {
        return virtualKey -> {
            KaasDevice device = kaasBleClient.getKaasDevice(virtualKey.getBluetoothName());

            // A device the client does not know counts the same as a disconnected one.
            if (device == null || !device.getConnectionState().isConnected()) {
                return Single.error(new KaaSBleNotConnectedException());
            }

            return Single.just(virtualKey);
        };
    }

    @Override
    public Single<CommandResult> toCommandResult(int state, byte[] additionalData) {
        return Single.just(CommandResult.SUCCESSFUL);
    }

}
