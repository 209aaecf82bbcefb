/*
 * Wraps a list of ECU commands as a request body, built through a one-step builder.
 */
package com.solraria.kaas.core.repository.net.request;

import com.solraria.kaas.core.repository.entity.EcuCommand;

import java.util.List;

/**
 * Carries ECU commands to the backend.
 */
public final class EcuCommandJsonRequest {

    private final List<EcuCommand> ecuCommands;

    private EcuCommandJsonRequest(Builder builder) {
        // The request keeps the builder's list object itself, so changes made to that list after
        // build show up in the request.
        ecuCommands = builder.ecuCommands;
    }

    public static final class Builder {

        private final List<EcuCommand> ecuCommands;

        public Builder(List<EcuCommand> ecuCommands) {
            this.ecuCommands = ecuCommands;
        }

        public EcuCommandJsonRequest build() {
            return new EcuCommandJsonRequest(this);
        }
    }
}
