/*
 * A static facade that the host app drives. init wires every collector to the application, then
 * starts the remote config fetch on the main thread. sampleRelease tears the collectors down
 * again. The Activity overloads reduce an activity to its class name and pass it to the String
 * overloads. Those forward to LoadingTimeStatisticsManager only while it reports isInit, and GUI
 * flags also reach AppStartupTimeStatisticsManager. The rest of the SDK reads sContext and
 * sEnvironment through the static getters; CacheDBHelper, for example, gets its context that way.
 */
package com.meituan.android.common.performance;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.meituan.android.common.performance.cache.CacheManagerFactory;
import com.meituan.android.common.performance.common.ConfigurationManager;
import com.meituan.android.common.performance.serialize.Environment;
import com.meituan.android.common.performance.serialize.SessionManager;
import com.meituan.android.common.performance.statistics.LoadingTime.AppStartupTimeStatisticsManager;
import com.meituan.android.common.performance.statistics.LoadingTime.LoadingTimeStatisticsManager;
import com.meituan.android.common.performance.statistics.LoadingTime.PeriodsTimes;
import com.meituan.android.common.performance.statistics.crash.CrashStatisticsManager;
import com.meituan.android.common.performance.statistics.fps.FpsStatisticsManager;
import com.meituan.android.common.performance.statistics.traffic.TrafficStatisticsManager;
import com.meituan.android.common.performance.thread.ThreadManager;
import com.meituan.android.common.performance.utils.ActivityUtil;
import com.meituan.android.common.performance.utils.CommonUtil;
import com.meituan.android.common.performance.utils.CurrentActivityUtil;

/**
 * Entry point of the performance SDK. Until init has run, and again after sampleRelease, the
 * load-time calls do nothing.
 */
public class PerformanceManager {
    /**
     * Application context, set by init and not cleared by sampleRelease; until it is set,
     * CacheDBHelper.getInstance keeps no helper.
     */
    private static Context sContext;
    /**
     * The host's description of the app and device, returned by getEnvironment and passed to
     * ConfigurationManager.start.
     */
    private static Environment sEnvironment;
    /**
     * Guards init against running twice; sampleRelease clears it, so a later init call starts
     * everything again.
     */
    private static boolean sInit;

    /**
     * Starts the collectors and asks the config server which of them stay on.
     */
    public static synchronized void init(Application application, final Environment environment) {
        // Null arguments or a repeated call return before any state is touched, so a failed call
        // can be retried.
        if (sInit || application == null || environment == null) {
            return;
        }
        sInit = true;
        // Stored before any collector starts, so code that reads getContext during the inits below
        // already sees it.
        sContext = application.getApplicationContext();
        sEnvironment = environment;
        CommonUtil.init(sContext);
        ActivityUtil.getInstance().init(application);
        CurrentActivityUtil.getInstance().init(application);
        CurrentActivityUtil.getInstance().startWatchingActivities();
        LoadingTimeStatisticsManager.getInstance().init();
        AppStartupTimeStatisticsManager.getInstance().init();
        FpsStatisticsManager.getInstance().init();
        TrafficStatisticsManager.getInstance().init();
        CrashStatisticsManager.getInstance().init();
        // ConfigurationManager needs a Looper of its own for the result and the timeout
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Already on the main thread, so the start runs synchronously inside init while the
            // class lock is still held.
            ConfigurationManager.start(environment);
        } else {
            // From any other thread the start is posted, so it runs later, after init has returned
            // and released the lock.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ConfigurationManager.start(environment);
                }
            });
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static Environment getEnvironment() {
        return sEnvironment;
    }

    /**
     * Stops every collector and the uploads: a sample miss, or no config.
     */
    public static synchronized void sampleRelease() {
        // Clearing the flag first lets init run again; sContext and sEnvironment stay set, so
        // getContext still returns the old context.
        sInit = false;
        FpsStatisticsManager.release();
        LoadingTimeStatisticsManager.release();
        AppStartupTimeStatisticsManager.release();
        TrafficStatisticsManager.release();
        CrashStatisticsManager.release();
        PeriodsTimes.release();
        CurrentActivityUtil.release();
        CacheManagerFactory.release();
        SessionManager.getInstance().release();
        ConfigurationManager.release();
        ThreadManager.release();
    }

    /**
     * Activities are keyed by fully qualified class name, so all instances of one Activity class
     * share a key; a null activity is ignored.
     */
    public static void loadTimePerformanceStart(Activity activity) {
        if (activity != null) {
            loadTimePerformanceStart(activity.getClass().getName());
        }
    }

    public static void loadTimePerformanceFlagGuiLoadTime(Activity activity) {
        if (activity != null) {
            loadTimePerformanceFlagGuiLoadTime(activity.getClass().getName());
        }
    }

    public static void loadTimePerformanceFlagTotalLoadTime(Activity activity) {
        if (activity != null) {
            loadTimePerformanceFlagTotalLoadTime(activity.getClass().getName());
        }
    }

    public static void loadTimePerformanceEnd(Activity activity) {
        if (activity != null) {
            loadTimePerformanceEnd(activity.getClass().getName());
        }
    }

    /**
     * Null or empty keys are dropped before the manager is asked; everything else depends on
     * LoadingTimeStatisticsManager reporting isInit.
     */
    public static void loadTimePerformanceStart(String key) {
        if (!TextUtils.isEmpty(key) && LoadingTimeStatisticsManager.getInstance().isInit()) {
            LoadingTimeStatisticsManager.getInstance().statisticsStart(key);
        }
    }

    public static void loadTimePerformanceFlagGuiLoadTime(String key) {
        if (!TextUtils.isEmpty(key) && LoadingTimeStatisticsManager.getInstance().isInit()) {
            LoadingTimeStatisticsManager.getInstance().statisticsFlagGuiLoadTime(key);
        }
        // Sent without the isInit check; AppStartupTimeStatisticsManager's own mInit flag and its
        // startup-key match decide whether anything is recorded.
        if (!TextUtils.isEmpty(key)) {
            AppStartupTimeStatisticsManager.getInstance().statisticsFlagGuiLoadTime(key);
        }
    }

    /**
     * Unlike the GUI flag, the total-load flag goes only to LoadingTimeStatisticsManager, never to
     * the startup manager.
     */
    public static void loadTimePerformanceFlagTotalLoadTime(String key) {
        if (!TextUtils.isEmpty(key) && LoadingTimeStatisticsManager.getInstance().isInit()) {
            LoadingTimeStatisticsManager.getInstance().statisticsFlagTotalLoadTime(key);
        }
    }

    /**
     * Forwards the end mark for the key under the same empty-key and isInit checks as the other
     * calls.
     */
    public static void loadTimePerformanceEnd(String key) {
        if (!TextUtils.isEmpty(key) && LoadingTimeStatisticsManager.getInstance().isInit()) {
            LoadingTimeStatisticsManager.getInstance().statisticsEnd(key);
        }
    }
}
