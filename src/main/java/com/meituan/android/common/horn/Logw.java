/*
 * Thin wrappers over the platform Android log calls that write only when the tag is loggable at
 * the matching level and Horn's debug switch is on. Otherwise they write nothing and return -1.
 */
package com.meituan.android.common.horn;

import android.util.Log;

class Logw {

  /**
   * Shared tag constant for debug output of the horn package.
   */
  static final String TAG = "HORN_DEBUG";

  static int v(String tag, String msg) {
    // The platform log call is reached only when both checks pass, and its return value is passed
    // through. A suppressed message returns -1 instead, so callers can tell the two apart.
    return Log.isLoggable(tag, Log.VERBOSE) && Horn.isDebug ? Log.v(tag, msg) : -1;
  }

  static int v(String tag, String msg, Throwable tr) {
    return Log.isLoggable(tag, Log.VERBOSE) && Horn.isDebug ? Log.v(tag, msg, tr) : -1;
  }

  static int d(String tag, String msg) {
    return Log.isLoggable(tag, Log.DEBUG) && Horn.isDebug ? Log.d(tag, msg) : -1;
  }

  static int d(String tag, String msg, Throwable tr) {
    return Log.isLoggable(tag, Log.DEBUG) && Horn.isDebug ? Log.d(tag, msg, tr) : -1;
  }

  static int i(String tag, String msg) {
    return Log.isLoggable(tag, Log.INFO) && Horn.isDebug ? Log.i(tag, msg) : -1;
  }

  static int i(String tag, String msg, Throwable tr) {
    return Log.isLoggable(tag, Log.INFO) && Horn.isDebug ? Log.i(tag, msg, tr) : -1;
  }

  static int w(String tag, String msg) {
    return Log.isLoggable(tag, Log.WARN) && Horn.isDebug ? Log.w(tag, msg) : -1;
  }

  static int w(String tag, String msg, Throwable tr) {
    return Log.isLoggable(tag, Log.WARN) && Horn.isDebug ? Log.w(tag, msg, tr) : -1;
  }

  static int e(String tag, String msg) {
    return Log.isLoggable(tag, Log.ERROR) && Horn.isDebug ? Log.e(tag, msg) : -1;
  }

  static int e(String tag, String msg, Throwable tr) {
    return Log.isLoggable(tag, Log.ERROR) && Horn.isDebug ? Log.e(tag, msg, tr) : -1;
  }
}
