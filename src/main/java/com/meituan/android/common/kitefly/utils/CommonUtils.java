/*
 * Reads device and app facts (Wi-Fi state, app version, package name, SIM operator code, a
 * manifest meta-data token and the current process name), each guarded so that a null context or a
 * caught exception yields false or an empty string. Each public obtain method pairs with a private
 * Inner method that does the lookup. The public method stores the result in a static field and
 * reuses it while it is non-empty, so an empty or null result is looked up again on the next call.
 */
package com.meituan.android.common.kitefly.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Iterator;

// 通用工具方法
public class CommonUtils {
    /**
     * Both are public, so a non-empty value assigned from outside is returned by obtainProcessName
     * or obtainToken without any lookup.
     */
    public static String PROCESSNAME;
    public static String TOKEN;

    private static String APP_VERSION;      // 应用版本号
    private static String PACKAGE_NAME;     // 应用包名
    private static String MCCMNC;           // 移动通信码

    // 检查WiFi是否连接
    public static boolean isWifiConnected(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            Binder.flushPendingCommands();
            // With no active network, or on any exception (including a null service), the result is
            // false.
            return networkInfo == null ? false : networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isAvailable();
        } catch (Throwable e) {
            return false;
        }
    }

    // 获得应用版本号
    public static String obtainAppVersion(Context context) {
        if (TextUtils.isEmpty(APP_VERSION)) {
            APP_VERSION = obtainAppVersionInner(context);
        }
        return APP_VERSION;
    }

    private static String obtainAppVersionInner(Context context) {
        if (context == null) return "";
        String version = "";
        try {
            // versionName can be null; obtainAppVersion then caches null, which TextUtils.isEmpty
            // treats as empty, so the lookup is repeated on the next call.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            version = packageInfo.versionName;
        } catch (Exception e) {}
        return version;
    }

    // 获得应用包名
    public static String obtainPackageName(Context context) {
        if (TextUtils.isEmpty(PACKAGE_NAME)) {
            PACKAGE_NAME = obtainPackageNameInner(context);
        }
        return PACKAGE_NAME;
    }

    private static String obtainPackageNameInner(Context context) {
        if (context == null) return "";
        String packageName = "";
        try {
            packageName = context.getApplicationContext().getPackageName();
        } catch (Exception e) {}
        return packageName;
    }

    // 获得 移动通信码
    public static String obtainMccmnc(Context context) {
        if (TextUtils.isEmpty(MCCMNC)) {
            MCCMNC = obtainMccmncInner(context);
        }
        return MCCMNC;
    }

    private static String obtainMccmncInner(Context context) {
        if (context == null) return "";
        String mccmnc = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // If getSimOperator returns empty or null, mccmnc stays empty; a null TelephonyManager
            // throws inside the try and also gives an empty result.
            if (!TextUtils.isEmpty(telephonyManager.getSimOperator())) {
                mccmnc = telephonyManager.getSimOperator();
            }
        } catch (Exception e) {}
        return mccmnc;
    }

    // 获得token
    public static String obtainToken(Context context) {
        if(TextUtils.isEmpty(TOKEN)){
            TOKEN = obtainTokenInner(context);
        }
        return TOKEN;
    };

    private static String obtainTokenInner(Context context) {
        if (context == null) return "";
        String token = "";
        try {
            // Reads the "kitefly_token" string from the application's manifest meta-data; with no
            // meta-data bundle the field access throws, the catch prints the trace and resets
            // token to "".
            token = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("kitefly_token");
            // Logw.d prints the token only when KiteFly.isDebug is set and the tag is loggable at
            // DEBUG.
            Logw.d(Logw.TAG, token);

        } catch (Throwable e) {
            e.printStackTrace();
            token = "";
        }
        return token;
    }

    // 获得当前进程名
    public static String obtainProcessName(Context context) {
        if(TextUtils.isEmpty(PROCESSNAME)){
            PROCESSNAME = obtainProcessNameInner(context);
        }
        return PROCESSNAME;
    }

    private static String obtainProcessNameInner(Context context) {
        if (context == null) return "";
        String processName = "";
        try {
            int myPid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Scans the running processes for the entry whose pid equals this process's pid; if
            // none matches the name stays "", and a null list throws and is caught with the same
            // result.
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = activityManager.getRunningAppProcesses().iterator();
            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = iterator.next();
                if (info.pid == myPid) {
                    processName = info.processName;
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            processName = "";
        }
        return processName;
    }

}
