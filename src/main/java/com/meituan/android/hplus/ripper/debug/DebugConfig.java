/*
 * Static holder, with no instances, for the debug switch and the list of classes that ModelHub
 * skips when it looks for a caller's frame in a stack trace.
 */
package com.meituan.android.hplus.ripper.debug;

import java.util.List;

public final class DebugConfig {
    private static boolean enabled = false;
    private static List<Class<?>> traceClasses;

    private DebugConfig() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static List<Class<?>> getTraceClasses() {
        return traceClasses;
    }
}
