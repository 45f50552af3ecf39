/*
 * Entry point for remote config: init keeps one Context for the process, and register passes each
 * key and callback to the shared HornFetcher, which reports the kept value, fetches and sets up
 * polling.
 */
package com.meituan.android.common.horn;

import android.content.Context;

/**
 * Remote switches: register a key and get its config now (when kept from an earlier run), after
 * each fetch that changes it, and on each poll the server asks for.
 */
public class Horn {

    static boolean isDebug = false;

    private static volatile Context sContext;

    public static void init(Context context) {
        // Only the first non-null context counts, and its application context is kept when there
        // is one.
        if (context != null && sContext == null) {
            Context app = context.getApplicationContext();
            sContext = app == null ? context : app;
        }
    }

    /**
     * Does nothing before init.
     */
    public static void register(String type, HornCallback callback) {
        Context context = sContext;
        if (context == null || callback == null) {
            return;
        }
        HornFetcher.getInstance(context, null).register(type, callback);
    }
}
