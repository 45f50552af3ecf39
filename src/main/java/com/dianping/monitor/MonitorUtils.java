/*
 * Helpers for the monitor: int and long values kept in the "crash_log_monitor" shared preferences,
 * the app version name cached in a static field and turned into a digits-only number, device
 * fields from Build, and in-memory gzip compression and decompression. Compression borrows its
 * copy buffer from a shared BytePool, while decompression allocates a new 4096-byte buffer on each
 * call.
 */
package com.dianping.monitor;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dianping.monitor.impl.BytePool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class MonitorUtils {
  /**
   * Filled by getVersionName; an empty string means not yet resolved, so the next call looks it up
   * again.
   */
  public static String cachedVersionName;
  private static final BytePool bufferPool = new BytePool();

  public static void putIntPref(Context context, String key, int value) {
    // Mode 0 is Context.MODE_PRIVATE; apply writes to disk asynchronously, but the new value is
    // readable in memory at once.
    context.getSharedPreferences("crash_log_monitor", 0).edit().putInt(key, value).apply();
  }

  public static int getIntPref(Context context, String key) {
    return context.getSharedPreferences("crash_log_monitor", 0).getInt(key, 0);
  }

  public static void putLongPref(Context context, String key, long value) {
    context.getSharedPreferences("crash_log_monitor", 0).edit().putLong(key, value).apply();
  }

  public static long getLongPref(Context context, String key) {
    return context.getSharedPreferences("crash_log_monitor", 0).getLong(key, 0L);
  }

  // Numeric part of the version name with the dots removed, e.g. "1.2.3" -> 123
  public static int getVersionNumber(Context context) {
    int result = 0;
    try {
      String versionName = getVersionName(context);
      // Takes the first run of digits and dots, e.g. "v2.10-beta" gives "2.10" and then 210; a run
      // too long for an int throws and falls through to 0.
      Matcher matcher = Pattern.compile("(\\d+\\.?)+").matcher(versionName);
      if (matcher.find()) {
        return Integer.parseInt(matcher.group().replace(".", ""));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  public static synchronized String getVersionName(Context context) {
    if (TextUtils.isEmpty(cachedVersionName)) {
      try {
        cachedVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // A failed lookup or a null versionName leaves "" here, so callers never get null, yet the
    // next call queries the package manager again.
    if (cachedVersionName == null) {
      cachedVersionName = "";
    }
    return cachedVersionName;
  }

  public static String getDeviceModel() { return Build.MODEL; }

  public static String getOsVersion() { return Build.VERSION.RELEASE; }

  public static String getDeviceBrand() { return Build.BRAND; }

  public static byte[] gzipCompress(byte[] data) throws IOException {
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    final GZIPOutputStream gzipOS = new GZIPOutputStream(stream);
    final ByteArrayInputStream dataInputStream =
        new ByteArrayInputStream(data);
    final byte[] buffer = bufferPool.acquire();
    int count;
    while ((count = dataInputStream.read(buffer)) != -1) {
      gzipOS.write(buffer, 0, count);
    }
    // Closing the gzip stream writes the remaining deflate data and the trailer, so it must come
    // before toByteArray.
    gzipOS.close();
    byte[] byteArray = stream.toByteArray();
    dataInputStream.close();
    stream.close();
    bufferPool.release(buffer);
    return byteArray;
  }

  public static byte[] gzipDecompress(byte[] data) throws IOException {
    // Null or empty input yields null instead of an exception.
    boolean isEmpty = (data == null)
                      || (data.length == 0);
    if (isEmpty) {
      return null;
    } else {
      GZIPInputStream gzipInputStream =
          new GZIPInputStream(new ByteArrayInputStream(data));
      ByteArrayOutputStream out =
          new ByteArrayOutputStream(16384);

      int count;
      byte[] buffer = new byte[4096];
      while ((count = gzipInputStream.read(buffer)) > 0) {
        out.write(buffer, 0, count);
      }

      gzipInputStream.close();
      out.close();
      return out.toByteArray();
    }
  }
}
