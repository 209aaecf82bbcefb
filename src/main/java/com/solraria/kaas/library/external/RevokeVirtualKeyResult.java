/*
 * Revocation outcome, either OK or REVOCATION_FAILED, with no further detail.
 */
package com.solraria.kaas.library.external;

public enum RevokeVirtualKeyResult {
    OK,
    REVOCATION_FAILED
}
