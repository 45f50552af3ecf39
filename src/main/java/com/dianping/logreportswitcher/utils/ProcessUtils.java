/*
 * Decides whether the current process is the app's main process by matching its name against the
 * application's declared process name. The name comes from ActivityManager's running-process list,
 * looked up by pid. Both the process name and the final answer are cached in volatile fields after
 * the first successful lookup, so later calls skip the system query.
 */
package com.dianping.logreportswitcher.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public final class ProcessUtils {
  private static volatile Boolean mainProcessCache = null;
  private static Object cacheLock = new Object();

  private static volatile String processNameCache = null;
  private static Object processNameLock = new Object();

  /**
   * 判断当前进程是否是主进程
   *
   * @param context 上下文无限制
   *
   * @return 是主进程返回true，否则false
   */
  public static boolean isMainProcess(Context context) {
    if (mainProcessCache != null) {
      return mainProcessCache;
    }

    synchronized (cacheLock) {
      // When the context is null or no name is found, false is returned without caching, so a
      // later call tries again.
      if (context != null) {
        String processName = getProcessName(context);
        if (processName != null) {
          mainProcessCache = processName.equals(context.getApplicationInfo().processName);
          return mainProcessCache;
        }
      }
    }

    return false;
  }

  /**
   * 获取进程的名称，结果经过缓存
   *
   * @param context 上下文
   *
   * @return 缓存的进程名称
   */
  private static String getProcessName(Context context) {
    String processName;
    if (processNameCache != null) {
      processName = processNameCache;
    } else {
      synchronized (processNameLock) {
        processName = queryProcessName(context);
        // A null result is stored too, but the non-null check above treats it as missing, so the
        // next call queries again.
        processNameCache = processName;
      }
    }
    return processName;
  }

  /**
   * 查询进程的名称
   *
   * @param context 上下文无限制
   *
   * @return 当前进程的名称
   */
  private static String queryProcessName(Context context) {
    if (context == null) {
      return null;
    }

    try {
      int pid = Process.myPid();
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
      if (processInfos != null && processInfos.size() > 0) {
        for (ActivityManager.RunningAppProcessInfo process : processInfos) {
          // Example: with myPid 1234, the entry whose pid is 1234 supplies the name; if none
          // matches or the call fails, null is returned.
          if (process != null && process.pid == pid) {
            return process.processName;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }
}
