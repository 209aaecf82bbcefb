package com.solraria.kaas.core.repository.entity;

/**
 * The kind of module a vehicle carries, which decides how the SDK talks to it.
 */
public enum ModuleType {
    RABBIT,
    MOUSE,
    RCK_2
}
