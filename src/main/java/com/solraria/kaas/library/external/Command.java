package com.solraria.kaas.library.external;

/**
 * A command for the vehicle, sent as its one-byte value through the secure session.
 */
public enum Command {
    LOCK((byte) 0x01),
    UNLOCK((byte) 0x02);

    private final byte value;

    Command(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
