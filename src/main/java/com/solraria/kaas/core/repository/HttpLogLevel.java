package com.solraria.kaas.core.repository;

/**
 * How much of each backend call is logged: nothing, request lines, headers too, or bodies too.
 */
public enum HttpLogLevel {
    NONE,
    BASIC,
    HEADERS,
    BODY
}
