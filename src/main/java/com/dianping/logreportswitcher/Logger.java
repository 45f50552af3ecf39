/*
 * Wraps Android's Log so error and debug output is written only while AppHolder.isLogEnabled()
 * returns true; the check runs on every call, so toggling it takes effect at once.
 */
package com.dianping.logreportswitcher;

import android.util.Log;

import com.dianping.logreportswitcher.LogReportSwitcher.Holder.AppHolder;

public final class Logger {

  public static void error(String tag, String msg) {
    if (AppHolder.isLogEnabled()) {
      Log.e(tag, msg);
    }
  }

  /**
   * Exceptions and Errors are logged as their full stack trace text.
   */
  public static void error(String tag, Exception ex) {
    if (AppHolder.isLogEnabled()) {
      Log.e(tag, Log.getStackTraceString(ex));
    }
  }

  public static void error(String tag, Error e) {
    if (AppHolder.isLogEnabled()) {
      Log.e(tag, Log.getStackTraceString(e));
    }
  }

  public static void debug(String tag, String msg) {
    if (AppHolder.isLogEnabled()) {
      Log.d(tag, msg);
    }
  }
}
