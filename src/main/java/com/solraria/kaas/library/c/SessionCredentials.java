/*
 * Stores the API and secret keys as strings in a private SharedPreferences file,
 * "kaas_session_credentials", keyed by each enum constant's name.
 */
package com.solraria.kaas.library.c;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The backend credentials of the SDK session, kept in SharedPreferences.
 */
@Singleton
public final class SessionCredentials {

    /**
     * The stored credentials.
     */
    public enum Credential {
        API_KEY,
        SECRET_KEY
    }

    private final SharedPreferences preferences;

    @Inject
    public SessionCredentials(Context context) {
        preferences = context.getSharedPreferences("kaas_session_credentials", Context.MODE_PRIVATE);
    }

    public void put(Credential key, String value) {
        // apply() updates memory at once and writes to disk later; renaming a constant orphans
        // values stored under its old name.
        preferences.edit().putString(key.name(), value).apply();
    }

    public String get(Credential key) {
        // Returns null if the key was never stored or has been cleared.
        return preferences.getString(key.name(), null);
    }

    /**
     * Forgets the credentials.
     */
    public void clear() {
        preferences.edit().clear().apply();
    }
}
