package com.solraria.kaas.library.internal.d.d;

/**
 * Outcome of a vehicle clock synchronisation.
 */
public enum TimeSynchronisationResult {
    SKIPPED,
    NOT_NEEDED,
    SYNCHRONISED,
    FAILED,
    NEEDED_BUT_NO_INTERNET_CONNECTION,
    NEEDED_BUT_BAD_INTERNET_CONNECTION
}
