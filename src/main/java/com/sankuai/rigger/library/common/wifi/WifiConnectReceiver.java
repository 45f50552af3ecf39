/*
 * Watches network state broadcasts during one connection attempt and reports the result once to a
 * subclass. WifiUtils.connectToNetwork sets ssid, registers the receiver and then reconnects. On a
 * CONNECTING to CONNECTED step, onReceive unregisters the receiver and calls onConnected if the
 * network is the target, or onUnintendedConnection for any other network. WifiUtils calls
 * onDisconnected when location permission is denied.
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

public abstract class WifiConnectReceiver extends BroadcastReceiver {
    /**
     * State from the previous broadcast. It is updated for every broadcast, including those for
     * other networks, and kept when the same instance is reused for a retry.
     */
    private NetworkInfo.State lastState;
    /**
     * Quoted SSID, compared with NetworkInfo's extra info. It is package-private so WifiUtils can
     * assign it before registering the receiver.
     */
    String ssid;

    public WifiConnectReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if(networkInfo != null) {
            String extra = networkInfo.getExtraInfo();
            NetworkInfo.State state = networkInfo.getState();
            Log.d(WifiUtils.class.getSimpleName() + ": " + WifiConnectReceiver.class.getSimpleName() + "@" + System.identityHashCode(this), state.toString() + " " + extra);
            // Only a CONNECTING -> CONNECTED transition counts as a finished connection attempt
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI && TextUtils.equals(this.ssid, extra)) {
                if(this.lastState == NetworkInfo.State.CONNECTING && state == NetworkInfo.State.CONNECTED) {
                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception exception) {
                    }
                    this.onConnected();
                }
            } else if(this.lastState == NetworkInfo.State.CONNECTING && state == NetworkInfo.State.CONNECTED) {
                try {
                    context.unregisterReceiver(this);
                } catch (Exception exception) {
                }
                new WifiException(String.format("Unintended Wifi connection to \'%s\'.", extra));
                this.onUnintendedConnection();
            }

            // Saved after both branches, so the next broadcast can detect the transition.
            this.lastState = state;
        }
    }

    public abstract void onConnected();

    public abstract void onUnintendedConnection();

    public abstract void onDisconnected();
}
