/*
 * Wraps android.util.Log so that each level writes only when Log.isLoggable allows that tag and
 * level and KiteFly.isDebug is set; otherwise the method returns -1 instead of Log's result.
 */
package com.meituan.android.common.kitefly.utils;

import android.util.Log;

import com.meituan.android.common.kitefly.KiteFly;

public class Logw {
    /**
     * Tag used by CommonUtils when it logs the manifest token.
     */
    public static final String TAG = "FLY_DEBUG";

    public static int v(String tag, String msg) {
        // isLoggable is checked before the debug flag, so under the platform's default INFO
        // threshold, verbose and debug output also needs the tag's level lowered.
        return isLoggable(tag, Log.VERBOSE) && KiteFly.isDebug ? Log.v(tag, msg) : -1;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return isLoggable(tag, Log.VERBOSE) && KiteFly.isDebug ? Log.v(tag, msg, tr) : -1;
    }

    public static int d(String tag, String msg) {
        return isLoggable(tag, Log.DEBUG) && KiteFly.isDebug ? Log.d(tag, msg) : -1;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return isLoggable(tag, Log.DEBUG) && KiteFly.isDebug ? Log.d(tag, msg, tr) : -1;
    }

    public static int i(String tag, String msg) {
        return isLoggable(tag, Log.INFO) && KiteFly.isDebug ? Log.i(tag, msg) : -1;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return isLoggable(tag, Log.INFO) && KiteFly.isDebug ? Log.i(tag, msg, tr) : -1;
    }

    public static int w(String tag, String msg) {
        return isLoggable(tag, Log.WARN) && KiteFly.isDebug ? Log.w(tag, msg) : -1;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return isLoggable(tag, Log.WARN) && KiteFly.isDebug ? Log.w(tag, msg, tr) : -1;
    }

    public static int e(String tag, String msg) {
        return isLoggable(tag, Log.ERROR) && KiteFly.isDebug ? Log.e(tag, msg) : -1;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return isLoggable(tag, Log.ERROR) && KiteFly.isDebug ? Log.e(tag, msg, tr) : -1;
    }

    private static boolean isLoggable(String tag, int level) {
        boolean loggable = false;

        try {
            // Any exception from Log.isLoggable, such as one for a tag the platform rejects, is
            // swallowed and counts as not loggable.
            loggable = Log.isLoggable(tag, level);
        } catch (Exception e) {
        }
        return loggable;
    }
}
