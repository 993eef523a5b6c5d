/*
 * Wraps the default SharedPreferences in a lazily created singleton. Reads fall back to defaults,
 * and each write applies one key.
 */
package com.welmeza.voice.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welmeza.voice.App;

/**
 * The app's default SharedPreferences. Absent ints read 0, absent booleans false.
 */
public class PreferenceHelper {

    private static PreferenceHelper instance;
    private final SharedPreferences preferences;

    private PreferenceHelper() {
        // The preferences are bound once, through App.getContext(), on the first getInstance call.
        preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    public static synchronized PreferenceHelper getInstance() {
        if (instance == null) {
            instance = new PreferenceHelper();
        }
        return instance;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        // A key stored with a different type throws ClassCastException instead of returning the
        // default.
        return preferences.getInt(key, defValue);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putInt(String key, int value) {
        // apply updates memory at once and writes to disk in the background, so a read straight
        // afterwards already sees the new value.
        preferences.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
