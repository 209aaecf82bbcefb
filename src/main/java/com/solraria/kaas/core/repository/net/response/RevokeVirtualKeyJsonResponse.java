package com.solraria.kaas.core.repository.net.response;

/**
 * Whether the key was active and is now revoked.
 */
public final class RevokeVirtualKeyJsonResponse {

    private boolean revoked;

    public boolean isRevoked() {
        return revoked;
    }
}
