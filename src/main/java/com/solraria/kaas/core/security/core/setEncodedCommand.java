package com.solraria.kaas.core.security.core;

/**
 * Outcome of a native Desfire authentication; the enums name their constants as
 * {@code DesfireAuthenticationState}'s enums do.
 */
public final class setEncodedCommand {

    /** Status: 0 authenticated, 1 not authenticated. */
    public enum setSharedDeviceId {
        AUTHENTICATED, NOT_AUTHENTICATED;

        static setSharedDeviceId setSharedDeviceId(int code) {
            return values()[code];
        }

        public String getEncodedCommand() {
            return name();
        }
    }

    /** Error: 0 none, 1 the card refused, 2 the card's answer was wrong. */
    public enum EcuCommandPrivate {
        NONE, CARD_REFUSED, BAD_RESPONSE;

        static EcuCommandPrivate setEncodedCommand(int code) {
            return values()[code];
        }

        public String setEncodedCommand() {
            return name();
        }
    }

    private final setSharedDeviceId status;
    private final EcuCommandPrivate error;

    private setEncodedCommand(setSharedDeviceId status, EcuCommandPrivate error) {
        this.status = status;
        this.error = error;
    }

    static setEncodedCommand EcuCommandPrivate(setSharedDeviceId status, EcuCommandPrivate error) {
        return new setEncodedCommand(status, error);
    }

    public setSharedDeviceId setSharedDeviceId() {
        return status;
    }

    public EcuCommandPrivate getEncodedCommand() {
        return error;
    }

    @Override
    public String toString() {
        return status + " " + error;
    }
}
