package com.kingfisher.easy_sharedpreference_library;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Stand-in for the easy_sharedpreference library (com.kingfisher), which is not served here: one
 * app-wide manager over SharedPreferences. Strings, Integers, Booleans, Longs and Floats are
 * stored as such, any other object as its Gson JSON.
 */
public class SharedPreferencesManager {

    private static SharedPreferencesManager instance;
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private SharedPreferencesManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * useDefaultPreferences: true keeps the values in the app's default SharedPreferences (the
     * file PreferenceManager.getDefaultSharedPreferences uses), false in a file of its own.
     */
    public static synchronized void init(Context context, boolean useDefaultPreferences) {
        instance = new SharedPreferencesManager(useDefaultPreferences
                ? context.getSharedPreferences(context.getPackageName() + "_preferences",
                        Context.MODE_PRIVATE)
                : context.getSharedPreferences("easy_sharedpreference", Context.MODE_PRIVATE));
    }

    public static synchronized SharedPreferencesManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call SharedPreferencesManager.init first");
        }
        return instance;
    }

    /**
     * The stored value, or null when the key is not stored.
     */
    public <T> T getValue(String key, Class<T> type) {
        if (!preferences.contains(key)) {
            return null;
        }
        Object value;
        if (type == String.class) {
            value = preferences.getString(key, null);
        } else if (type == Integer.class) {
            value = preferences.getInt(key, 0);
        } else if (type == Boolean.class) {
            value = preferences.getBoolean(key, false);
        } else if (type == Long.class) {
            value = preferences.getLong(key, 0);
        } else if (type == Float.class) {
            value = preferences.getFloat(key, 0);
        } else {
            value = gson.fromJson(preferences.getString(key, null), type);
        }
        return type.cast(value);
    }

    /**
     * A null value removes the key.
     */
    public void putValue(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, gson.toJson(value));
        }
        editor.apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
