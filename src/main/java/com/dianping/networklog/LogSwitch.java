/*
 * Holds a process-wide on/off flag that any caller may set and package code reads; it starts
 * enabled.
 */
package com.dianping.networklog;

public final class LogSwitch {
    private static boolean enabled = true;
    private static boolean debug = false;

    public static void setEnabled(boolean flag) {
        LogSwitch.enabled = flag;
    }

    static boolean isEnabled() {
        return enabled;
    }
}
