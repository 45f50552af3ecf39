/*
 * Forwards to android.util.Log only while the public isDebug flag is true; it starts false, so
 * nothing is logged until a caller sets it.
 */
package com.meituan.android.common.performance.utils;

import android.util.Log;

public class LogUtil {
    public static boolean isDebug = false;

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.e(tag, msg, tr);
        }
    }
}
