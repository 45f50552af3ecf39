/*
 * Decides whether the current process is the app's main process. It finds its own pid among the
 * running app processes and compares that process's name with the application's default process
 * name. The process name and the answer are cached in volatile fields once known; a null name is
 * not cached and is looked up again on the next call.
 */
package com.dianping.networklog;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class ProcessUtils {
    private static volatile Boolean cachedIsMainProcess = null;
    private static Object mainProcessLock = new Object();

    private static volatile String cachedProcessName = null;
    private static Object processNameLock = new Object();

    /**
     * Returns false without caching when the context is null or the name is unknown. The cache is
     * checked only outside the lock, so a thread that waited may compute the same answer again.
     */
    public static boolean isMainProcess(Context context) {
        boolean isMain = false;
        if (cachedIsMainProcess != null) {
            isMain = cachedIsMainProcess;
        } else {
            synchronized (mainProcessLock) {
                if (context != null) {
                    String processName = getProcessName(context);
                    if (processName != null) {
                        // The one assignment caches the Boolean and also sets the value returned.
                        isMain = cachedIsMainProcess = processName.equals(context.getApplicationInfo().processName);
                    }
                }
            }
        }
        return isMain;
    }

    /**
     * A null result leaves the cache empty, so the next call queries again.
     */
    private static String getProcessName(Context context) {
        if (cachedProcessName == null) {
            synchronized (processNameLock) {
                cachedProcessName = queryProcessName(context);
            }
        }
        return cachedProcessName;
    }

    /**
     * Returns null for a null context, when no running process matches, or on any exception.
     */
    private static String queryProcessName(Context context) {
        if (context == null) {
            return null;
        }
        try {
            int pid = android.os.Process.myPid();

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null && processes.size() > 0) {
                for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                    // Matches this process by pid; the first entry with the same pid supplies the
                    // name.
                    if (processInfo != null && processInfo.pid == pid) {
                        return processInfo.processName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
