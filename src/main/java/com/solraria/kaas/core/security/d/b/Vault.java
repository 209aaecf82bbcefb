package com.solraria.kaas.core.security.d.b;

/**
 * The vault: AndroidKeyStore RSA keys that encrypt the device's key material.
 */
public interface Vault {

    /** State of the vault's keys. */
    enum VaultState { VALID, CORRUPTED }

    /** Makes the vault keys that are missing, the one that needs the user's authentication when asked. */
    void createMissingKeys(boolean withOsAuthentication);

    VaultState checkState();

    /** Encrypts key material with the chosen vault key; the result keeps the plain keys too. */
    KeyMaterial encrypt(KeyMaterial data, boolean withOsAuthentication);

    /** Decrypts stored key material with the chosen vault key. */
    KeyMaterial decrypt(KeyMaterial data, boolean withOsAuthentication);

    /** Deletes the vault keys. */
    void deleteKeys();
}
