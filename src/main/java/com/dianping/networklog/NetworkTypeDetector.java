package com.dianping.networklog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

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
                this.connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
            } catch (Exception e) {
            }
        }
        return this.connectivityManager;
    }

    private TelephonyManager getTelephonyManager() {
        if (this.telephonyManager == null) {
            try {
                this.telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
            } catch (Exception e) {
            }
        }
        return this.telephonyManager;
    }

    /**
     * @return 0 unknown/none, 1 wifi, 2 2G, 3 3G, 4 4G
     */
    public final int getNetworkType2() {
        int networkType = 0;
        ConnectivityManager manager = this.getConnectivityManager();
        if (manager != null) {
            try {
                NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    switch (activeNetworkInfo.getType()) {
                        case 0:
                            switch (this.getTelephonyManager().getNetworkType()) {
                                case 1:
                                case 2:
                                case 4:
                                case 7:
                                case 11:
                                    return 2;
                                case 3:
                                case 5:
                                case 6:
                                case 8:
                                case 9:
                                case 10:
                                case 12:
                                case 14:
                                case 15:
                                    return 3;
                                case 13:
                                    return 4;
                            }
                            break;
                        case 1:
                            return 1;
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return networkType;
    }
}
