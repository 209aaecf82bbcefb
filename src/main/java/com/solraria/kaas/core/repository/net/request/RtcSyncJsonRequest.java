package com.solraria.kaas.core.repository.net.request;

/**
 * Asks the backend for the RTC sync message of a vehicle: the vehicle's rtcRequestId and the
 * function code go back in the message.
 */
public final class RtcSyncJsonRequest {

    private final String sharedDeviceId;
    private final long rtcRequestId;
    private final int functionCode;

    public RtcSyncJsonRequest(String sharedDeviceId, long rtcRequestId, int functionCode) {
        this.sharedDeviceId = sharedDeviceId;
        this.rtcRequestId = rtcRequestId;
        this.functionCode = functionCode;
    }

    public String getSharedDeviceId() {
        return sharedDeviceId;
    }

    public long getRtcRequestId() {
        return rtcRequestId;
    }

    public int getFunctionCode() {
        return functionCode;
    }
}
