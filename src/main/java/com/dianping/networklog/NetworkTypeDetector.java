/*
 * Classifies the active connection as Wi-Fi or as a mobile generation, using the connectivity and
 * telephony system services. Both services are fetched lazily on first use and cached, and a
 * failed lookup leaves the field null so the next call tries again.
 */
package com.dianping.networklog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkTypeDetector {
    private Context context;
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;

    public NetworkTypeDetector(Context context) {
        this.context = context;
    }

    private ConnectivityManager getConnectivityManager() {
        if (this.connectivityManager == null) {
            try {
                this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            } catch (Exception e) {
            }
        }
        return this.connectivityManager;
    }

    private TelephonyManager getTelephonyManager() {
        if (this.telephonyManager == null) {
            try {
                this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Exception e) {
            }
        }
        return this.telephonyManager;
    }

    /**
     * @return 0 unknown/none, 1 wifi, 2 2G, 3 3G, 4 4G
     */
    public final int getNetworkType2() {
        // Stays 0 when there is no active network, when the connection is neither mobile nor
        // Wi-Fi, or when anything throws.
        int networkType = 0;
        ConnectivityManager manager = this.getConnectivityManager();
        if (manager != null) {
            try {
                NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    switch (activeNetworkInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            // If the telephony service could not be obtained, this call on null
                            // throws and is caught, giving 0.
                            switch (this.getTelephonyManager().getNetworkType()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                    return 2;
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    return 3;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    return 4;
                            }
                            // Mobile subtypes not listed, such as NETWORK_TYPE_NR or an unknown
                            // subtype, break out here and give 0.
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            return 1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return networkType;
    }
}
