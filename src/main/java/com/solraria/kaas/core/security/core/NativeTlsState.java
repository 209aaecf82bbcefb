package com.solraria.kaas.core.security.core;

/**
 * State of the native secure session, built by the native core; the enums name their constants as
 * {@code TlsState}'s enums do.
 */
public final class NativeTlsState {

    public enum SessionState {
        CLOSED, HANDSHAKE, OPEN;

        public String getName() {
            return name();
        }
    }

    public enum Level {
        NONE, WARNING, FATAL;

        public String getName() {
            return name();
        }
    }

    public enum Description {
        NONE(-1), CLOSE_NOTIFY(0), UNEXPECTED_MESSAGE(10), BAD_RECORD_MAC(20), HANDSHAKE_FAILURE(40), UNKNOWN(256);

        private final int code;

        Description(int code) {
            this.code = code;
        }

        public String getName() {
            return name();
        }
    }

    private final SessionState state;
    private final Level level;
    private final Description description;

    /**
     * @param level       0 none, 1 warning, 2 fatal
     * @param description the alert's description code, -1 when there was no alert
     */
    NativeTlsState(int state, int level, int description) {
        this.state = SessionState.values()[state];
        this.level = Level.values()[level];
        Description found = Description.UNKNOWN;
        for (Description d : Description.values()) {
            if (d.code == description) {
                found = d;
            }
        }
        this.description = found;
    }

    public SessionState getState() {
        return state;
    }

    public Level getLevel() {
        return level;
    }

    public Description getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return state + " " + level + " " + description;
    }
}
