/*
 * Sends a tagged message to the Android log at debug level.
 */
package com.dianping.codelog.Utils;

import android.util.Log;

public final class DebugLog {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
