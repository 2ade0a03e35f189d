/*
 * Wraps one private SharedPreferences file opened by name. Reads return the stored string or a
 * default. Every write goes through apply, which updates memory at once and persists in the
 * background.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A named, persistent store of string properties (the app's shared preferences).
 */
public class PropertyStore {
    private final SharedPreferences prefs;

    public PropertyStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getProperty(String key) {
        // null when the key is absent.
        return prefs.getString(key, null);
    }

    public String getProperty(String key, String def) {
        return prefs.getString(key, def);
    }

    public void setProperty(String key, String value) {
        // apply returns before the disk write ends; readers in the same process see the new value
        // right away.
        prefs.edit().putString(key, value).apply();
    }

    public void setProperties(Map<String, String> values) {
        // All entries go into one editor, so they are applied together in a single write.
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> e : values.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
