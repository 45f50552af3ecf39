/*
 * Holds only static helpers, and the private constructor blocks instances. DebugConfig.isEnabled
 * is checked on every call, so toggling it takes effect at once. log with a value joins the
 * strings only when enabled.
 */
package com.meituan.android.hplus.ripper.debug;

import android.util.Log;

/**
 * Logs the data flow under the tag "ripper" while DebugConfig is enabled; begin and end frame
 * one dispatch.
 */
public final class DebugLogger {
    private static final String TAG = "ripper";

    private DebugLogger() {
    }

    public static void begin() {
        log("[flow] begin");
    }

    public static void end() {
        log("[flow] end");
    }

    public static void log(String message) {
        if (DebugConfig.isEnabled()) {
            Log.d(TAG, message);
        }
    }

    public static void log(String message, Object value) {
        if (DebugConfig.isEnabled()) {
            Log.d(TAG, message + ": " + value);
        }
    }

    public static void warn(String message) {
        if (DebugConfig.isEnabled()) {
            Log.w(TAG, message);
        }
    }
}
