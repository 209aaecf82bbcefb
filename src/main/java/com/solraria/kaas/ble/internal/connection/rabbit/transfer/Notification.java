/*
 * Filters notified resource names by a regular expression: the Builder compiles it, and matches
 * requires the whole name to match, so "door.*" accepts "door/1" but not "car/door".
 */
package com.solraria.kaas.ble.internal.connection.rabbit.transfer;

import java.util.regex.Pattern;

/**
 * Which notified resources to follow: those the whole pattern matches.
 */
public final class Notification {

    private final Pattern resource;

    private Notification(Pattern resource) {
        this.resource = resource;
    }

    public boolean matches(String notifiedResource) {
        return resource.matcher(notifiedResource).matches();
    }

    public static final class Builder {

        private final String regex;

        public Builder(String regex) {
            this.regex = regex;
        }

        /**
         * An invalid regex throws PatternSyntaxException here, not later in matches.
         */
        public Notification build() {
            return new Notification(Pattern.compile(regex));
        }
    }
}
