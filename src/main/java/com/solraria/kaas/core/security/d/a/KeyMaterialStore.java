package com.solraria.kaas.core.security.d.a;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;

/**
 * Keeps the vault-encrypted key material, Base64, in the SDK's preferences.
 */
public final class KeyMaterialStore {

    static final String PREFERENCES = "kaas_security_keys";

    /** The two kinds of key material. */
    public enum KeyMaterialType { setSharedDeviceId, EcuCommandPrivate }

    private final Context context;

    @Inject
    public KeyMaterialStore(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The stored entry, empty when there is none. */
    public String read(KeyMaterialType type) {
        return preferences().getString(type.name(), "");
    }

    public void write(KeyMaterialType type, String value) {
        preferences().edit().putString(type.name(), value).apply();
    }

    /** Removes every entry. */
    public void clear() {
        preferences().edit().clear().apply();
    }
}
