/*
 * A HandlerThread that runs posted tasks one at a time, in posting order, on its own looper;
 * KiteFly uses one for logRT.
 */
package com.meituan.android.common.kitefly;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A worker thread with a handler. A task that throws is reported through the processor given,
 * and the thread goes on with the next task.
 */
class OperateThread extends HandlerThread {

    private final LogProcessor mProcessor;
    private Handler mHandler;

    OperateThread(String name, LogProcessor processor) {
        super(name);
        mProcessor = processor;
    }

    /**
     * Call after start().
     */
    void prepareHandler() {
        // getLooper waits until the started thread has its looper, and returns null if the thread
        // was never started.
        mHandler = new Handler(getLooper());
    }

    void postTask(final Runnable task) {
        // mHandler is null until prepareHandler runs, so posting before then throws
        // NullPointerException.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    if (mProcessor != null) {
                        mProcessor.reportSelf(t);
                    }
                }
            }
        });
    }
}
