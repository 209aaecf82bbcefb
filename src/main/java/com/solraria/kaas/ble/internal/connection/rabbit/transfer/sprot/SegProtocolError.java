package com.solraria.kaas.ble.internal.connection.rabbit.transfer.sprot;

/**
 * Result of a transfer request; the code is what the device sends. TIMEOUT is given by the phone
 * when the device does not answer in time.
 */
public enum SegProtocolError {
    NO_ERROR(0),
    BAD_REQUEST(1),
    NOT_FOUND(2),
    TIMEOUT(3);

    private final int code;

    SegProtocolError(int code) {
        this.code = code;
    }

    public boolean isSuccessful() {
        return this == NO_ERROR;
    }

    public static SegProtocolError fromCode(int code) {
        for (SegProtocolError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        throw new IllegalArgumentException("Unknown transfer error code " + code);
    }
}
