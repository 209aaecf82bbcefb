/*
 * Carries the id of the key to revoke. The id is set once through the builder and read back with
 * getId.
 */
package com.solraria.kaas.core.repository.net.request;

/**
 * Asks the backend to revoke one virtual key.
 */
public final class RevokeVirtualKeyJsonRequest {

    private final String id;

    private RevokeVirtualKeyJsonRequest(Builder builder) {
        // The id is stored as given, null included; nothing here checks it.
        id = builder.id;
    }

    public String getId() {
        return id;
    }

    public static final class Builder {

        private final String id;

        public Builder(String id) {
            this.id = id;
        }

        public RevokeVirtualKeyJsonRequest build() {
            return new RevokeVirtualKeyJsonRequest(this);
        }
    }
}
