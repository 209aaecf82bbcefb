package com.solraria.kaas.library.c;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The SDK session state, kept in SharedPreferences so it outlives the process.
 */
@Singleton
public final class sync {

    /**
     * The entries of the session state.
     */
    public enum getState {
        SESSION_OPEN,
        BASE_URL,
        MIDDLEWARE_PUBLIC,
        SELECTED_VIRTUAL_KEY_ID
    }

    private final SharedPreferences preferences;

    @Inject
    public sync(Context context) {
        preferences = context.getSharedPreferences("kaas_session_state", Context.MODE_PRIVATE);
    }

    /**
     * Whether the flag is set.
     */
    public boolean Callable(getState key) {
        return preferences.getBoolean(key.name(), false);
    }

    /**
     * Sets the flag.
     */
    public void sync(getState key) {
        preferences.edit().putBoolean(key.name(), true).apply();
    }

    public String sync(getState key, String defaultValue) {
        return preferences.getString(key.name(), defaultValue);
    }

    public void getState(getState key, String value) {
        preferences.edit().putString(key.name(), value).apply();
    }

    /**
     * Forgets the whole session state.
     */
    public void Callable() {
        preferences.edit().clear().apply();
    }
}
