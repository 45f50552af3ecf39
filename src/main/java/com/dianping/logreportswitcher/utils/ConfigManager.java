/*
 * Keeps the parsed switch config in memory and the raw JSON string in ConfigPrefs. Reads are
 * served from memory and reparsed from prefs whenever the cached object is null.
 */
package com.dianping.logreportswitcher.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the switch config: the last one saved, read back from ConfigPrefs after a reset.
 */
public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private static final String KEY_CONFIG = "config";
    public Callback callback;
    private JSONObject config;

    public interface Callback {
        void onConfig(String config);
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public synchronized void reset() {
        config = null;
    }

    /**
     * Saves to prefs first, then replaces the cached object under the instance lock. Invalid JSON
     * is still stored but caches null, so each later getConfig reparses it and gets null again.
     */
    public static void saveConfig(String json) {
        ConfigPrefs.putString(KEY_CONFIG, json);
        synchronized (INSTANCE) {
            INSTANCE.config = parse(json);
        }
    }

    public synchronized JSONObject getConfig() {
        // Loads lazily; a missing or unparsable stored string leaves config null, so the next call
        // tries the read again.
        if (config == null) {
            config = parse(ConfigPrefs.getString(KEY_CONFIG));
        }
        return config;
    }

    private static JSONObject parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
