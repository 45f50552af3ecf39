/*
 * Reports the active network's type and whether it is connected, asking ConnectivityManager on
 * every call; any failure to reach the service counts as no network.
 */
package com.dianping.nvnetwork.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        // Keeps the application context, so a stored DeviceInfo does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The active network's type (ConnectivityManager.TYPE_*), or -1 when there is none.
     */
    public Object getNetworkInfo() {
        NetworkInfo info = activeNetwork(context);
        // The result is boxed as an Integer; with no active network it is -1.
        return info == null ? -1 : info.getType();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // An active network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }
}
