/*
 * Reads network state through the system connectivity and Wi-Fi services. It reports whether the
 * active network is a connected Wi-Fi one and lists the distinct SSIDs from the last Wi-Fi scan.
 * Both methods go through the application context. When a service is unavailable they return false
 * or an empty list instead of failing.
 */
package com.sankuai.rigger.library.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Network Utils
 */
public final class NetworkUtils {
  /**
   * WiFi connected or not
   * @param context context
   * @return true if connected
   */
  public static boolean isWifiConnected(final Context context) {
    ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connMgr == null) {
      return false;
    }
    NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
    // Only the active network counts, so a Wi-Fi link that is up while another network is active
    // gives false. The type name is compared ignoring case.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected() && "WIFI".equalsIgnoreCase(activeNetworkInfo.getTypeName());
  }

  /**
   * Get list of WiFi SSIDs nearby
   * @param context context
   * @return list of SSIDs
   */
  public static List<String> getWifiSsids(final Context context) {
    final List<String> nameList = new ArrayList<>();
    if (context != null) {
      WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      List<ScanResult> scanResults = null;
      try {
        // Scan results are read only when coarse or fine location is granted; otherwise, or if the
        // call throws, the list stays empty.
        if (manager != null && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
          scanResults = manager.getScanResults();
        }
      } catch (Exception e) {
      }
      if (scanResults != null && !scanResults.isEmpty()) {
        for (ScanResult info : scanResults) {
          // Keeps the order of first appearance and drops repeats; for example, two access points
          // both named "Office" give one entry.
          if (info != null && !nameList.contains(info.SSID)) {
            nameList.add(info.SSID);
          }
        }
      }
    }
    return nameList;
  }
}
