/*
 * Units a reading can carry, matched from module JSON by exact constant name.
 */
package com.solraria.kaas.library.external;

public enum Unit {
    NONE,
    PERCENT,
    KILOMETER,
    KILOMETER_PER_HOUR,
    VOLT,
    CELSIUS
}
