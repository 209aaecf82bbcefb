package com.solraria.kaas.core.repository;

/**
 * Whether the backend revoked the key it was asked to.
 */
public enum RevokeVirtualKeyStatus {
    SUCCESSFUL,
    FAILED
}
