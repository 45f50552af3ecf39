/*
 * init registers this object for one Application's activity callbacks. It counts started
 * activities. The first start notifies every monitor of the foreground, and the drop back to zero
 * notifies them of the background.
 */
package com.meituan.android.common.performance.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the monitors when the app goes to the background (no started activity left) and back.
 */
public class ActivityUtil implements Application.ActivityLifecycleCallbacks {
    private static volatile ActivityUtil mInstance;
    /**
     * Copy-on-write, so a monitor can add or remove monitors while being notified without
     * disturbing the loop.
     */
    private final CopyOnWriteArrayList<ApplicationSwitchMonitor> mMonitors = new CopyOnWriteArrayList<>();
    private Application mApplication;
    private int mStartedCount;

    public static ActivityUtil getInstance() {
        if (mInstance == null) {
            synchronized (ActivityUtil.class) {
                if (mInstance == null) {
                    mInstance = new ActivityUtil();
                }
            }
        }
        return mInstance;
    }

    /**
     * A null or identical application does nothing; a different one moves the registration over
     * and restarts the count, so this object is never registered twice.
     */
    public synchronized void init(Application application) {
        if (application != null && application != mApplication) {
            if (mApplication != null) {
                mApplication.unregisterActivityLifecycleCallbacks(this);
            }
            mApplication = application;
            mStartedCount = 0;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void addApplicationSwitchMonitor(ApplicationSwitchMonitor monitor) {
        if (monitor != null && !mMonitors.contains(monitor)) {
            mMonitors.add(monitor);
        }
    }

    public void removeApplicationSwitchMonitor(ApplicationSwitchMonitor monitor) {
        mMonitors.remove(monitor);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment: going from 0 to 1 fires foreground, and going from 1 to 2 fires nothing.
        if (mStartedCount++ == 0) {
            for (ApplicationSwitchMonitor monitor : mMonitors) {
                monitor.applicationEnterForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when an activity started before init is
        // stopped; only a drop from 1 to 0 fires background.
        if (mStartedCount > 0 && --mStartedCount == 0) {
            for (ApplicationSwitchMonitor monitor : mMonitors) {
                monitor.applicationEnterBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
