/*
 * Collects app facts for outgoing requests: buildHeaders puts the union id and the package's
 * version name into a header map, and gets the version through getVersionName, which turns any
 * failure into an empty string.
 */
package com.dianping.logreportswitcher.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dianping.logreportswitcher.Logger;
import com.dianping.logreportswitcher.SwitchConfig;

import java.util.HashMap;

public final class AppInfoUtils {
    public static HashMap<String, String> buildHeaders(Context context, SwitchConfig switchConfig) {
        HashMap<String, String> headerMap = new HashMap<>();
        if (switchConfig != null) {
            // An empty or null union id is sent as the literal text "null", so the header is
            // always present when a config is given; with a null switchConfig the key is left out
            // entirely.
            headerMap.put("unionId", TextUtils.isEmpty(switchConfig.getUnionId()) ? "null" : switchConfig.getUnionId());
        }
        try{
            headerMap.put("versionName", getVersionName(context));
        }catch (Exception e){
            Logger.error("APPUtils", e);
        }
        return headerMap;
    }

    public static String getVersionName(Context context) {
        try {
            // Returns an empty string for a null context and, through the catch, for any package
            // lookup failure, so a lookup problem never reaches buildHeaders as an exception.
            return context == null ? "" : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private static String getAppName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String name = applicationInfo.metaData.getString("APP_NAME");
            return name == null ? "" : name;
        } catch (Exception e) {
        }
        return "";
    }

}
