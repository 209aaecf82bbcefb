package com.solraria.kaas.core.security.d;

import io.reactivex.Single;

/**
 * The device's key material: two EC key pairs, kept encrypted by the vault.
 */
public interface KeyMaterialManager {

    /** Prepares the vault, with the key that needs the user's authentication when asked. */
    Single<Boolean> initVault(boolean isCurveSupported);

    /** Delay before each key material retrieval. */
    void setRetrievalDelay(int delaySeconds);

    /** The key pair for the flag, made and stored on first use. */
    Single<com.solraria.kaas.core.security.e.PemKeyPair> getKeyMaterial(boolean isCurveSupported);

    Single<com.solraria.kaas.core.security.d.b.Vault.VaultState> getVaultState();

    /** Forgets the key material and the vault's keys. */
    void reset();
}
