/*
 * Singleton holding the last created activity string and a stack of activity keys, both filled by
 * the lifecycle callbacks it registers. init must supply the Application before
 * startWatchingActivities, or no callbacks are registered.
 */
package com.meituan.android.common.performance.utils;

import android.app.Application;

import java.util.LinkedList;

public class CurrentActivityUtil {
    /**
     * Holds the full toString of the last created activity. The stack below gains a key on
     * creation and loses it on destruction or when a different activity resumes, and it may hold
     * one key more than once.
     */
    public String _currentActivity = "";
    // for activity stack
    public LinkedList<String> activityStack = new LinkedList<>();
    private CurrentActivityLifecycleCallbacks callbacks = new CurrentActivityLifecycleCallbacks();
    public Application application;

    public static synchronized CurrentActivityUtil getInstance() {
        if (mInstance == null) {
            mInstance = new CurrentActivityUtil();
        }
        return mInstance;
    }

    public static void release(){
        // The callbacks are unregistered, so the instance getInstance returns next starts clean.
        if (mInstance != null) {
            mInstance.stopWatchingActivities();
        }
        mInstance = null;
    }

    private static volatile CurrentActivityUtil mInstance;

    private CurrentActivityUtil() {

    }

    public void init(Application application) {
        this.application = application;
    }

    public void startWatchingActivities() {
        // Unregistering first keeps the single callbacks object from being registered twice.
        stopWatchingActivities();
        if (application != null) {
            application.registerActivityLifecycleCallbacks(callbacks);
        }
    }

    private void stopWatchingActivities() {
        _currentActivity = "";
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
    }
}
