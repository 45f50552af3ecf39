/*
 * A scroll start zeroes the frame count, notes the uptime and posts a Choreographer frame
 * callback. Each doFrame counts one frame and posts itself again while counting. A scroll end
 * removes the callback, turns frames over elapsed time into a rate and adds an FpsEntity for the
 * current page to a cache stored under the key "fps".
 */
package com.meituan.android.common.performance.statistics.fps;

import android.os.SystemClock;
import android.view.Choreographer;

import com.meituan.android.common.performance.statistics.AbstractStatisticsEntity;
import com.meituan.android.common.performance.utils.CommonUtil;
import com.meituan.android.common.performance.utils.CurrentActivityUtil;

/**
 * Counts the frames drawn while a list scrolls and stores the rate when the scroll ends. Scroll
 * calls must come from the main thread; before init they do nothing.
 */
public class FpsStatisticsManager implements Choreographer.FrameCallback {
    private static volatile FpsStatisticsManager mInstance;
    private final FpsStatistics mStatistics = new FpsStatistics();
    private boolean mInit;
    private boolean mCounting;
    private long mStartTime;
    private int mFrames;

    public static FpsStatisticsManager getInstance() {
        if (mInstance == null) {
            synchronized (FpsStatisticsManager.class) {
                if (mInstance == null) {
                    mInstance = new FpsStatisticsManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Removes any pending frame callback so the Choreographer stops calling a released manager.
     */
    public static void release() {
        FpsStatisticsManager manager = mInstance;
        mInstance = null;
        if (manager != null && manager.mInit) {
            manager.mInit = false;
            if (manager.mCounting) {
                manager.mCounting = false;
                Choreographer.getInstance().removeFrameCallback(manager);
            }
            manager.mStatistics.release();
        }
    }

    public void init() {
        mStatistics.init();
        mInit = true;
    }

    public void statisticsScrollStart() {
        // A second start during a scroll is ignored, so the first start time and count are kept.
        if (!mInit || mCounting) {
            return;
        }
        mCounting = true;
        mFrames = 0;
        mStartTime = SystemClock.uptimeMillis();
        Choreographer.getInstance().postFrameCallback(this);
    }

    public void statisticsScrollEnd() {
        if (!mInit || !mCounting) {
            return;
        }
        mCounting = false;
        Choreographer.getInstance().removeFrameCallback(this);
        long duration = SystemClock.uptimeMillis() - mStartTime;
        // Zero frames or zero elapsed time store nothing, which also avoids dividing by zero.
        // Example: 30 frames in 500 ms give 30 * 1000.0 / 500 = 60.0 before CommonUtil.convert.
        if (duration > 0 && mFrames > 0) {
            String page = CurrentActivityUtil.getInstance()._currentActivity;
            int index = page.indexOf('@');
            mStatistics.add(new FpsEntity(index == -1 ? page : page.substring(0, index),
                    CommonUtil.convert(mFrames * 1000.0 / duration)));
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (mCounting) {
            mFrames++;
            // A frame callback fires once per post, so counting the next frame needs a fresh post.
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    private static class FpsStatistics extends AbstractStatisticsEntity {
        @Override
        public void init() {
            super.init();
            mCache.setJsonKey("fps");
        }

        void add(FpsEntity entity) {
            mCache.addData(entity);
        }
    }
}
