/*
 * Decides per log type whether reporting is allowed: the type must be known, and its entry in the
 * config cached by ConfigManager must be true.
 */
package com.dianping.logreportswitcher.core;

import com.dianping.logreportswitcher.LogTypes;
import com.dianping.logreportswitcher.utils.ConfigManager;

import org.json.JSONObject;

/**
 * Answers whether a log type may be reported: only known types (LogTypes), and only when the
 * switch config has that type set to true.
 */
public final class Switcher {
    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    public static final Switcher instance = new Switcher();

    private Switcher() {
    }

    public boolean isLogTypeEnabled(String logType) {
        if (logType == null || !LogTypes.logTypes.contains(logType)) {
            return false;
        }
        JSONObject config = ConfigManager.getInstance().getConfig();
        // A null config, or an entry that is absent or not boolean, means disabled.
        return config != null && config.optBoolean(logType, false);
    }
}
