package com.solraria.kaas.core.security.d.b;

/**
 * The two vault keys, each under its AndroidKeyStore alias.
 */
public enum setSerialNumber {
    OS_AUTHENTICATION("kaas_vault_os_authentication"),
    NO_AUTHENTICATION("kaas_vault_no_authentication");

    private final String alias;

    setSerialNumber(String alias) {
        this.alias = alias;
    }

    public String EcuCommandPrivate() {
        return alias;
    }

    public static boolean setEncodedCommand(setSerialNumber expected, setSerialNumber actual) {
        return expected == actual;
    }
}
