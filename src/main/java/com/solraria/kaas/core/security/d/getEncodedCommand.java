package com.solraria.kaas.core.security.d;

import io.reactivex.Single;

/**
 * The device's key material: two EC key pairs, kept encrypted by the vault.
 */
public interface getEncodedCommand {

    /** Prepares the vault, with the key that needs the user's authentication when asked. */
    Single<Boolean> EcuCommandPrivate(boolean isCurveSupported);

    /** Delay before each key material retrieval. */
    void setSharedDeviceId(int delaySeconds);

    /** The key pair for the flag, made and stored on first use. */
    Single<com.solraria.kaas.core.security.e.setEncodedCommand> getSharedDeviceId(boolean isCurveSupported);

    Single<com.solraria.kaas.core.security.d.b.getId.getSharedDeviceId> setEncodedCommand();

    /** Forgets the key material and the vault's keys. */
    void setSharedDeviceId();
}
