/*
 * Subclasses put their work in schedule; run catches every Throwable, Errors included, and logs it
 * only when LogUtil.isDebug is true.
 */
package com.meituan.android.common.performance.thread;

import com.meituan.android.common.performance.utils.LogUtil;

/**
 * A unit of work for ThreadManager; a failure is logged and does not end the thread or the
 * repetition.
 */
public abstract class Task implements Runnable {
    public abstract void schedule();

    @Override
    public void run() {
        try {
            schedule();
        } catch (Throwable e) {
            LogUtil.e("PerformanceManager", "Task - run : " + e.getMessage(), e);
        }
    }
}
