/*
 * Keeps weak references to the most recently started activity so that code without an activity at
 * hand, such as SnackbarUtils, can reach the one on screen. A single lazily created
 * ActivityTracker exposes the callback object. That object updates its references only while it is
 * registered with an Application as lifecycle callbacks. Start sets the current activity, and stop
 * clears it only if the stopping activity is still the current one.
 */
package com.sankuai.rigger.library.common.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracking the top-most activity of the app.
 */
public final class ActivityTracker {
    private static ActivityTracker instance;

    public final ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public static final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        private WeakReference<Activity> currentActivity;
        private WeakReference<Activity> lastStartedActivity;

        private ActivityLifecycleTracker() {
        }

        public final Activity getCurrentActivity() {
            return currentActivity == null ? null : currentActivity.get();
        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            // Weak references let an activity be garbage-collected once it is gone, rather than
            // being kept alive here.
            currentActivity = new WeakReference<>(activity);
            lastStartedActivity = new WeakReference<>(activity);
        }

        @Override
        public final void onActivityResumed(Activity activity) {
        }

        @Override
        public final void onActivityPaused(Activity activity) {
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            // When activity A opens B, B starts before A stops, so this identity check stops A's
            // stop from clearing B.
            if (getCurrentActivity() == activity) {
                currentActivity = null;
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            if ((lastStartedActivity == null ? null : lastStartedActivity.get()) == activity) {
                lastStartedActivity = null;
            }
        }
    }
}
