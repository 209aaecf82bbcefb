package com.solraria.kaas.library.c;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The SDK session state, kept in SharedPreferences so it outlives the process.
 */
@Singleton
public final class SessionState {

    /**
     * The entries of the session state.
     */
    public enum Entry {
        SESSION_OPEN,
        BASE_URL,
        MIDDLEWARE_PUBLIC,
        SELECTED_VIRTUAL_KEY_ID
    }

    private final SharedPreferences preferences;

    @Inject
    public SessionState(Context context) {
        preferences = context.getSharedPreferences("kaas_session_state", Context.MODE_PRIVATE);
    }

    /**
     * Whether the flag is set.
     */
    public boolean isFlagSet(Entry key) {
        return preferences.getBoolean(key.name(), false);
    }

    /**
     * Sets the flag.
     */
    public void setFlag(Entry key) {
        preferences.edit().putBoolean(key.name(), true).apply();
    }

    public String getString(Entry key, String defaultValue) {
        return preferences.getString(key.name(), defaultValue);
    }

    public void putString(Entry key, String value) {
        preferences.edit().putString(key.name(), value).apply();
    }

    /**
     * Forgets the whole session state.
     */
    public void clear() {
        preferences.edit().clear().apply();
    }
}
