/*
 * Enum with a single constant, so a result carries nothing beyond SUCCESSFUL.
 */
package com.solraria.kaas.library.external;

public enum ConnectionResult {
    SUCCESSFUL
}
