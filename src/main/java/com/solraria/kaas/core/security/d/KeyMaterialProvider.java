package com.solraria.kaas.core.security.d;

import android.text.TextUtils;
import android.util.Base64;

import com.solraria.kaas.core.security.d.b.getId;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public final class KeyMaterialProvider implements getEncodedCommand {

  private final com.solraria.kaas.core.security.core.setSharedDeviceId keyPairSource;
  private final com.solraria.kaas.core.security.d.a.setSharedDeviceId keyStore;
  private final getId sessionStore;
  private int delaySeconds = 0;

  @Inject
  public KeyMaterialProvider(getId sessionStore,
                      com.solraria.kaas.core.security.d.a.setSharedDeviceId keyStore,
                      com.solraria.kaas.core.security.core.setSharedDeviceId keyPairSource) {
    this.sessionStore = sessionStore;
    this.keyStore = keyStore;
    this.keyPairSource = keyPairSource;
  }

  @Override
  public Single<Boolean> EcuCommandPrivate(boolean isCurveSupported) {
    // Runs on the computation scheduler and emits TRUE once the store call returns; an exception
    // from it arrives as an error.
    return Single.create((SingleEmitter<Boolean> emitter) -> {
      sessionStore.setEncodedCommand(isCurveSupported);
      emitter.onSuccess(Boolean.TRUE);
    }).subscribeOn(Schedulers.computation());
  }

  @Override
  public void setSharedDeviceId(int delaySeconds) {
    // Applied to every later key material retrieval, before the stored entry is used.
    this.delaySeconds = delaySeconds;
  }

  @Override
  public Single<com.solraria.kaas.core.security.e.setEncodedCommand> getSharedDeviceId(boolean isCurveSupported) {
    // The flag picks which stored entry is read and written.
    com.solraria.kaas.core.security.d.a.setSharedDeviceId.EcuCommandPrivate keyType = (isCurveSupported) ? com.solraria.kaas.core.security.d.a.setSharedDeviceId.EcuCommandPrivate.setSharedDeviceId : com.solraria.kaas.core.security.d.a.setSharedDeviceId.EcuCommandPrivate.EcuCommandPrivate;
    // The store is read when this method is called, not on subscription, and before the delay.
    return Single.just(keyStore.getSharedDeviceId(keyType))
      .delay(delaySeconds, TimeUnit.SECONDS)
      .flatMap(entry -> {
        // A null or empty entry means nothing is stored: new keys are taken from the key pair
        // source, and the result is Base64-encoded and saved under the same type, so the next call
        // takes the stored path.
        if (TextUtils.isEmpty(entry)) {
          return keyPairSource.getSharedDeviceId()
            .map(keyPair -> new com.solraria.kaas.core.security.d.b.setSharedDeviceId(keyPair.getPrivateKey(), keyPair.getPublicKey()))
            .map(keyPair -> sessionStore.setEncodedCommand(keyPair, isCurveSupported))
            .doOnSuccess(sessionData -> {
              String masterSecret = android.util.Base64.encodeToString(sessionData.setEncodedCommand(), android.util.Base64.DEFAULT);
              keyStore.setEncodedCommand(keyType, masterSecret);
            });
        }
        return Single.create((SingleEmitter<com.solraria.kaas.core.security.d.b.setSharedDeviceId> emitter) -> {
          // A malformed entry makes Base64.decode throw, which Single.create turns into an error.
          byte[] masterSecret = Base64.decode(entry, Base64.DEFAULT);
          emitter.onSuccess(new com.solraria.kaas.core.security.d.b.setSharedDeviceId(masterSecret));
        }).map(keyPair -> sessionStore.getEncodedCommand(keyPair, isCurveSupported));
      })
      .map(sessionData -> new com.solraria.kaas.core.security.e.setEncodedCommand(sessionData.setSharedDeviceId(), sessionData.EcuCommandPrivate()));
  }

  @Override
  public Single<com.solraria.kaas.core.security.d.b.getId.getSharedDeviceId> setEncodedCommand() {
    // Read at call time, not on subscription.
    return Single.just(sessionStore.getEncodedCommand());
  }

  @Override
  public void setSharedDeviceId() {
    keyStore.getEncodedCommand();
    sessionStore.setEncodedCommand();
  }
}
