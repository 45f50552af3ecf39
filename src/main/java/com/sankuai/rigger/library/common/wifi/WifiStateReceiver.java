/*
 * Watches Wi-Fi state for one SSID. It fires onConnected once, unregistering itself first, when
 * that network reports DISCONNECTED or any other network reports CONNECTED. While the target stays
 * connected, no callback fires and the receiver stays registered. WifiUtils.registerSsidReceiver
 * must register it again after each firing.
 */
package com.sankuai.rigger.library.common.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

public abstract class WifiStateReceiver extends BroadcastReceiver {
    private String quotedSsid;

    /**
     * A null ssid becomes the quoted text "null" through string concatenation, so it then matches
     * no real network.
     */
    public WifiStateReceiver(String ssid) {
        // NetworkInfo reports the SSID wrapped in quotes
        this.quotedSsid = '\"' + ssid + '\"';
    }

    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if(networkInfo != null) {
            String extra = networkInfo.getExtraInfo();
            NetworkInfo.State state = networkInfo.getState();
            Log.d(WifiUtils.class.getSimpleName() + ": " + WifiStateReceiver.class.getSimpleName() + "@" + System.identityHashCode(this), state.toString() + " " + extra);
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI && TextUtils.equals(this.quotedSsid, extra)) {
                // For the target network, only DISCONNECTED fires the callback; CONNECTING and
                // CONNECTED are ignored.
                if(state == NetworkInfo.State.DISCONNECTED) {
                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception exception) {
                    }

                    this.onConnected();
                }
            } else if(state == NetworkInfo.State.CONNECTED) {
                try {
                    context.unregisterReceiver(this);
                } catch (Exception exception) {
                }

                this.onConnected();
            }
        }

    }

    public abstract void onConnected();
}
