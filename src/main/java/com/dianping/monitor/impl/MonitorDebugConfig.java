/*
 * Global mutable flag that turns on monitor debug and error logging.
 */
package com.dianping.monitor.impl;

public final class MonitorDebugConfig {
    public static boolean DEBUG = false;
}
