/*
 * Supplies a PEM key pair protected by the vault, and creates and saves one on first use.
 * getKeyMaterial reads the stored Base64 entry. If the entry is present, it is decoded and the
 * Vault decrypts it. If it is empty, the native core generates a pair, the Vault encrypts it and
 * the store keeps its Base64 form. initVault prepares the vault's keys, and reset removes both the
 * stored entries and those keys.
 */
package com.solraria.kaas.core.security.d;

import android.text.TextUtils;
import android.util.Base64;

import com.solraria.kaas.core.security.d.b.Vault;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public final class KeyMaterialProvider implements KeyMaterialManager {

  private final com.solraria.kaas.core.security.core.NativeSecurityCore securityCore;
  private final com.solraria.kaas.core.security.d.a.KeyMaterialStore keyMaterialStore;
  private final Vault vault;
  /**
   * Seconds that getKeyMaterial waits between reading the store and using the entry; set through
   * setRetrievalDelay, and zero means no wait.
   */
  private int delaySeconds = 0;

  @Inject
  public KeyMaterialProvider(Vault vault,
                      com.solraria.kaas.core.security.d.a.KeyMaterialStore keyMaterialStore,
                      com.solraria.kaas.core.security.core.NativeSecurityCore securityCore) {
    this.vault = vault;
    this.keyMaterialStore = keyMaterialStore;
    this.securityCore = securityCore;
  }

  @Override
  public Single<Boolean> initVault(boolean isCurveSupported) {
    return Single.create((SingleEmitter<Boolean> emitter) -> {
      // subscribeOn moves this onto the computation scheduler; success always carries TRUE, and
      // anything thrown by createMissingKeys arrives as an error instead.
      vault.createMissingKeys(isCurveSupported);
      emitter.onSuccess(Boolean.TRUE);
    }).subscribeOn(Schedulers.computation());
  }

  @Override
  public void setRetrievalDelay(int delaySeconds) {
    this.delaySeconds = delaySeconds;
  }

  @Override
  public Single<com.solraria.kaas.core.security.e.PemKeyPair> getKeyMaterial(boolean isCurveSupported) {
    // true selects the setSharedDeviceId slot and false the EcuCommandPrivate slot; the same type
    // is used for the read and for any write-back.
    com.solraria.kaas.core.security.d.a.KeyMaterialStore.KeyMaterialType keyType = (isCurveSupported) ? com.solraria.kaas.core.security.d.a.KeyMaterialStore.KeyMaterialType.setSharedDeviceId : com.solraria.kaas.core.security.d.a.KeyMaterialStore.KeyMaterialType.EcuCommandPrivate;
    // The store is read when this method is called, not at subscription, so the returned Single
    // always works from that one snapshot of the entry.
    return Single.just(keyMaterialStore.read(keyType))
      .delay(delaySeconds, TimeUnit.SECONDS)
      .flatMap(entry -> {
        if (TextUtils.isEmpty(entry)) {
          return securityCore.generateKeyPair()
            .map(keyPair -> new com.solraria.kaas.core.security.d.b.KeyMaterial(keyPair.getPrivateKey(), keyPair.getPublicKey()))
            .map(keyPair -> vault.encrypt(keyPair, isCurveSupported))
            .doOnSuccess(sessionData -> {
              // Saving the encrypted form means later calls take the decrypt branch rather than
              // generating a new pair.
              String masterSecret = android.util.Base64.encodeToString(sessionData.getEncoded(), android.util.Base64.DEFAULT);
              keyMaterialStore.write(keyType, masterSecret);
            });
        }
        return Single.create((SingleEmitter<com.solraria.kaas.core.security.d.b.KeyMaterial> emitter) -> {
          // The stored text is the Base64 of the encoded vault output, so decoding it gives back
          // the bytes that decrypt expects.
          byte[] masterSecret = Base64.decode(entry, Base64.DEFAULT);
          emitter.onSuccess(new com.solraria.kaas.core.security.d.b.KeyMaterial(masterSecret));
        }).map(keyPair -> vault.decrypt(keyPair, isCurveSupported));
      })
      .map(sessionData -> new com.solraria.kaas.core.security.e.PemKeyPair(sessionData.getPrivateKey(), sessionData.getPublicKey()));
  }

  @Override
  public Single<com.solraria.kaas.core.security.d.b.Vault.VaultState> getVaultState() {
    return Single.just(vault.checkState());
  }

  @Override
  public void reset() {
    // Clears the stored entries as well as the vault keys, so the next getKeyMaterial finds an
    // empty entry and generates a fresh pair.
    keyMaterialStore.clear();
    vault.deleteKeys();
  }
}
