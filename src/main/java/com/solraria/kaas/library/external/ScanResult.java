/*
 * Two-valued visibility outcome, with no data attached to either value.
 */
package com.solraria.kaas.library.external;

public enum ScanResult {
    VISIBLE,
    NOT_VISIBLE
}
