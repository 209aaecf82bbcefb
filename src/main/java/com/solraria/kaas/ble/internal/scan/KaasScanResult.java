/*
 * Carries the device found by a scan; the KaasDevice is stored and returned unchanged.
 */
package com.solraria.kaas.ble.internal.scan;

import com.solraria.kaas.ble.KaasDevice;

public final class KaasScanResult {

    private final KaasDevice kaasDevice;

    public KaasScanResult(KaasDevice kaasDevice) {
        this.kaasDevice = kaasDevice;
    }

    public KaasDevice getKaasDevice() {
        return kaasDevice;
    }
}
