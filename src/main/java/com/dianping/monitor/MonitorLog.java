/*
 * Sends each message to NetworkLogger with level argument 1, and also prints it to Logcat when
 * MonitorDebugConfig.DEBUG is set.
 */
package com.dianping.monitor;

import android.util.Log;

import com.dianping.monitor.impl.MonitorDebugConfig;
import com.dianping.networklog.NetworkLogger;

public final class MonitorLog {
  public static void log(String msg) {
    if (MonitorDebugConfig.DEBUG) {
      Log.i("BaseMonitorService", msg);
    }
    NetworkLogger.log(msg, 1);
  }
}
