/*
 * A singleton that records the app startup time at most once per instance. init arms it. The first
 * GUI flag whose key equals PeriodsTimes.getStartupKey builds an AppTimeStatistics and runs its
 * counts. release drops the instance and releases that statistics object.
 */
package com.meituan.android.common.performance.statistics.LoadingTime;

import android.text.TextUtils;

/**
 * Stores the app startup time from PeriodsTimes once, when the startup page shows its GUI.
 */
public class AppStartupTimeStatisticsManager {
    private static volatile AppStartupTimeStatisticsManager mInstance;
    /**
     * Set by init and never cleared on this instance; the new instance made after release starts
     * false.
     */
    private boolean mInit;
    /**
     * Non-null once startup has been measured, which blocks any further measurement by this
     * instance.
     */
    private AppTimeStatistics mStatistics;

    public static AppStartupTimeStatisticsManager getInstance() {
        if (mInstance == null) {
            synchronized (AppStartupTimeStatisticsManager.class) {
                if (mInstance == null) {
                    mInstance = new AppStartupTimeStatisticsManager();
                }
            }
        }
        return mInstance;
    }

    public static void release() {
        AppStartupTimeStatisticsManager manager = mInstance;
        mInstance = null;
        if (manager != null && manager.mStatistics != null) {
            manager.mStatistics.release();
        }
    }

    public void init() {
        mInit = true;
    }

    /**
     * Only the startup page (PeriodsTimes.getStartupKey) counts, and only its first GUI flag.
     */
    public synchronized void statisticsFlagGuiLoadTime(String key) {
        // TextUtils.equals treats two nulls as equal, so a null key matches a null startup key.
        if (!mInit || mStatistics != null || !TextUtils.equals(key, PeriodsTimes.getStartupKey())) {
            return;
        }
        mStatistics = new AppTimeStatistics(key);
        mStatistics.init();
        mStatistics.countAppTime();
        mStatistics.countLoadTime();
        mStatistics.end();
    }
}
