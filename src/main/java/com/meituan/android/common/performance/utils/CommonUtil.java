/*
 * Static helpers over an application Context stored by init: network and foreground checks, plus
 * two-decimal rounding and formatting.
 */
package com.meituan.android.common.performance.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigDecimal;
import java.util.List;

public class CommonUtil {
    private static Context sContext = null;
    public static void init(Context context){
        sContext = context;
    }

     /**
      * 网络是否可用
      */
     public static boolean isNetworkConnected() {
         // Without init there is no Context, so the check reports no network.
         if (sContext == null) {
             return false;
         }
         ConnectivityManager connectivity = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
         if (connectivity == null) {
             return false;
         } else {
             NetworkInfo info = connectivity.getActiveNetworkInfo();
             if (info != null && info.isConnected()) {
                 return true;
             }
         }
         return false;
     }

     /**
      * init must have run first; the app counts as foreground when the first running process
      * listed has this package's name.
      */
     public static boolean isBackground() {
         ActivityManager activityManager = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
         List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
         return !appProcesses.get(0).processName.equals(sContext.getPackageName());
     }

     public static double convert(double value) 
     { 
        // Rounds half up to two places, so 1.236 becomes 1.24.
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue(); 
     } 


    public static String formatDouble(double value){
        // Returns text, not a number: 3.14159 becomes "3.14", using the decimal separator of the
        // default locale.
        return String.format("%.2f", value);
    }
 }
