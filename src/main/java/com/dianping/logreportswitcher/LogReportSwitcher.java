/*
 * Entry point that stores the application context and a log flag in static holder fields, then
 * starts fetching switch config. AppHolder.context stays null until init has run.
 */
package com.dianping.logreportswitcher;

import android.content.Context;

import com.dianping.logreportswitcher.utils.ConfigFetcher;

public final class LogReportSwitcher {

    /**
     * Keeps the context and log flag and fetches the switch config for the app.
     */
    public static void init(Context context, SwitchConfig switchConfig, boolean logEnabled) {
        // Stores the application context rather than the passed one, so a short-lived context is
        // not held by a static field.
        Holder.AppHolder.context = context.getApplicationContext();
        Holder.AppHolder.logEnabled = logEnabled;
        ConfigFetcher.fetch(switchConfig);
    }

    public static final class Holder {
        public static final class AppHolder {
            public static Context context;
            static boolean logEnabled;

            public static boolean isLogEnabled() {
                return logEnabled;
            }
        }
    }
}
