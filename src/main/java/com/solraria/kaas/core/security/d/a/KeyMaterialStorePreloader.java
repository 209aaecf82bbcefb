package com.solraria.kaas.core.security.d.a;

import android.content.Context;

import javax.inject.Inject;

/**
 * Opens the key material preferences when the security layer starts, so that Android reads their
 * file in the background before the first key is asked for.
 */
public final class KeyMaterialStorePreloader {

    private final Context context;

    @Inject
    public KeyMaterialStorePreloader(Context context) {
        this.context = context;
    }

    public void preload() {
        context.getSharedPreferences(KeyMaterialStore.PREFERENCES, Context.MODE_PRIVATE);
    }
}
