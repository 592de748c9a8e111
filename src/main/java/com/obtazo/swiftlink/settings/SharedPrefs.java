package com.obtazo.swiftlink.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin wrapper over one SharedPreferences file. Each change is written at once (commit), since
 * the core process may be killed right after it.
 */
public class SharedPrefs {
    private final SharedPreferences mPrefs;

    public SharedPrefs(Context context, String name, int mode) {
        mPrefs = context.getSharedPreferences(name, mode);
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    public void clear() {
        mPrefs.edit().clear().commit();
    }
}
