/*
 * Turns the connectivity state of PerformanceManager's context into a short label used as a metric
 * tag.
 */
package com.meituan.android.common.performance.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meituan.android.common.performance.PerformanceManager;

public class NetTypeUtil {
    /**
     * The active network of the SDK's context: "wifi", "mobile", "none", or "unknown" without a
     * context.
     */
    public static String getNetType() {
        Context context = PerformanceManager.getContext();
        if (context == null) {
            return "unknown";
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager counts as no network.
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile";
            }
            // Other connected types, such as ethernet, report the platform's own type name.
            return info.getTypeName();
        } catch (Throwable e) {
            // Any exception, such as a SecurityException without the network-state permission,
            // also gives "unknown".
            return "unknown";
        }
    }
}
