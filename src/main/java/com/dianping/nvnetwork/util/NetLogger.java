/*
 * Sends library logs to Android's debug log under a fixed tag, unless the caller passes its own
 * tag.
 */
package com.dianping.nvnetwork.util;

import android.util.Log;

public final class NetLogger {
    private static final String TAG = "nvnetwork";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
