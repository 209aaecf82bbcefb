package com.solraria.kaas.core.security.d.b;

/**
 * The vault: AndroidKeyStore RSA keys that encrypt the device's key material.
 */
public interface getId {

    /** State of the vault's keys. */
    enum getSharedDeviceId { VALID, CORRUPTED }

    /** Makes the vault keys that are missing, the one that needs the user's authentication when asked. */
    void setEncodedCommand(boolean withOsAuthentication);

    getSharedDeviceId getEncodedCommand();

    /** Encrypts key material with the chosen vault key; the result keeps the plain keys too. */
    setSharedDeviceId setEncodedCommand(setSharedDeviceId data, boolean withOsAuthentication);

    /** Decrypts stored key material with the chosen vault key. */
    setSharedDeviceId getEncodedCommand(setSharedDeviceId data, boolean withOsAuthentication);

    /** Deletes the vault keys. */
    void setEncodedCommand();
}
