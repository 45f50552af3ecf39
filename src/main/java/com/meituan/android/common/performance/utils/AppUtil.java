/*
 * Looks up the context's own package in PackageManager with no flags; a null versionName and any
 * other exception also give "".
 */
package com.meituan.android.common.performance.utils;

import android.content.Context;

public class AppUtil {
    /**
     * "" when there is no context or the package is unknown.
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
