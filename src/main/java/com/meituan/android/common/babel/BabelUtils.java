/*
 * Finds and caches the name of the running process by matching its pid against the system's list
 * of running app processes.
 */
package com.meituan.android.common.babel;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

class BabelUtils {
    private static String processName;

    static String obtainProcessName(Context context) {
        // An empty result is not cached, so a failed lookup is tried again on the next call.
        if(TextUtils.isEmpty(processName)){
            processName = obtainProcessNameInner(context);
        }
        return processName;
    }

    private static String obtainProcessNameInner(Context context) {
        String currentProcessName = "";
        if (null == context) {
            return currentProcessName;
        }
        // Any failure, including a null process list, is caught and leaves the empty name, as does
        // finding no matching pid.
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    currentProcessName = appProcess.processName;
                    break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return currentProcessName;
    }
}
