/*
 * Feeds Activity lifecycle events into CurrentActivityUtil and LoadTimeAnalyser, keyed by the part
 * of each activity's toString before '@'. Creation records the activity, adds its key to the
 * shared stack and starts load timing. Resume sends the GUI event, and destruction removes the key
 * and reports the timing.
 */
package com.meituan.android.common.performance.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.meituan.android.common.performance.LoadTimeAnalyser;

class CurrentActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            CurrentActivityUtil.getInstance()._currentActivity = activity.toString();
            // unique key
            int startIndex = CurrentActivityUtil.getInstance()._currentActivity.indexOf('@');
            // With the default toString the key is the class name, so instances of one class share
            // a key; a toString without '@' makes substring throw, and the catch drops the event.
            final String key = CurrentActivityUtil.getInstance()._currentActivity.substring(0, startIndex);

            activityStackLogic(key, true);

            LoadTimeAnalyser.loadTimeStart(key, true);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // If nothing has been created since watching began, _currentActivity is empty,
            // substring throws, and the GUI event is skipped.
            int startIndex = CurrentActivityUtil.getInstance()._currentActivity.indexOf('@');
            final String pre = CurrentActivityUtil.getInstance()._currentActivity.substring(0, startIndex);

            int startIndex2 = activity.toString().indexOf('@');
            final String resumed = activity.toString().substring(0, startIndex2);

            // When the resumed activity differs from the last created one, the last created key
            // leaves the stack. The GUI event goes to the resumed activity.
            if (!pre.equals(resumed)) {
                activityStackLogic(pre, false);
            }

            LoadTimeAnalyser.loadTimeGui(resumed, true);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            int startIndex = activity.toString().indexOf('@');
            final String key = activity.toString().substring(0, startIndex);

            activityStackLogic(key, false);

            LoadTimeAnalyser.loadTimeReport(key, true);
        } catch (Throwable e) {
        }
    }

    /**
     * LinkedList.remove drops only the first matching key, so with two instances of one class, a
     * single removal leaves the other entry in place.
     */
    private void activityStackLogic(String key, boolean isAdd) {
        if (isAdd) {
            //activityStack add
            CurrentActivityUtil.getInstance().activityStack.add(key);
        } else {
            //activityStack delete
            CurrentActivityUtil.getInstance().activityStack.remove(key);
        }
    }
}
