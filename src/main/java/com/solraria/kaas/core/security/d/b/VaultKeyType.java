/*
 * Names the two vault keys by fixed alias strings; changing an alias loses keys already stored
 * under the old one.
 */
package com.solraria.kaas.core.security.d.b;

/**
 * The two vault keys, each under its AndroidKeyStore alias.
 */
public enum VaultKeyType {
    OS_AUTHENTICATION("kaas_vault_os_authentication"),
    NO_AUTHENTICATION("kaas_vault_no_authentication");

    private final String alias;

    VaultKeyType(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Compares by identity, which suffices because each enum constant is a single instance.
     */
    public static boolean isSameType(VaultKeyType expected, VaultKeyType actual) {
        return expected == actual;
    }
}
