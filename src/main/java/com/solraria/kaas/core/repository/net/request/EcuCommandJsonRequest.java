package com.solraria.kaas.core.repository.net.request;

import com.solraria.kaas.core.repository.entity.getSharedDeviceId;

import java.util.List;

/**
 * Carries ECU commands to the backend.
 */
public final class EcuCommandJsonRequest {

    private final List<getSharedDeviceId> ecuCommands;

    private EcuCommandJsonRequest(Builder builder) {
        ecuCommands = builder.ecuCommands;
    }

    public static final class Builder {

        private final List<getSharedDeviceId> ecuCommands;

        public Builder(List<getSharedDeviceId> ecuCommands) {
            this.ecuCommands = ecuCommands;
        }

        public EcuCommandJsonRequest build() {
            return new EcuCommandJsonRequest(this);
        }
    }
}
