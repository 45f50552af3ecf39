/*
 * Subclasses call super.run() first to set the flag; nothing here clears it, and volatile lets
 * other threads read it.
 */
package com.meituan.android.common.performance.thread;

/**
 * A Runnable that knows whether it is running.
 */
public abstract class IRunnable implements Runnable {
    protected volatile boolean mIsRunning;

    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public void run() {
        mIsRunning = true;
    }
}
