package com.dianping.logreportswitcher.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.logreportswitcher.LogReportSwitcher.Holder.AppHolder;

/**
 * Reads and writes values in the private shared preferences file used for the switch config,
 * resolved through AppHolder.context. Without a context, writes are dropped and reads return the
 * given default or null instead of throwing.
 */
public final class ConfigPrefs {
    public static void putString(String key, String value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // apply writes to disk asynchronously, so the value is visible to later reads at once
            // but may not yet be persisted.
            prefs.edit().putString(key, value).apply();
        }
    }

    public static void putLong(String key, long value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            return sp.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public static String getString(String key) {
        SharedPreferences sp =getPrefs();
        if (sp != null) {
            return sp.getString(key, null);
        }
        return null;
    }

    static SharedPreferences getPrefs() {
        if (AppHolder.context == null) {
            return null;
        }
        return AppHolder.context.getSharedPreferences("logreportswitcher.config", Context.MODE_PRIVATE);
    }
}
