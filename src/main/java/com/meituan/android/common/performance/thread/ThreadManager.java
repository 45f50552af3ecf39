/*
 * Holds one lazily created set of background workers: a Looper-backed handler thread for posted
 * and periodic tasks, a single-thread executor for IO work and a cached pool for reports. Every
 * post method silently drops the work when init is false or its target is null or shut down, so
 * after stop or release nothing new runs.
 */
package com.meituan.android.common.performance.thread;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池管理
 */
public class ThreadManager {

    /**
     * Cleared by stop before the workers close, so post calls made afterwards are dropped.
     */
    private volatile boolean init = false;

    private ExecutorService reportThreadPool;
    private ExecutorService dbThreadPool;
    private HandlerThread handlerThread;
    private Handler handler;

    private ThreadManager() {
    }

    private static volatile ThreadManager instance;

    public void init() {
        handlerThread = new HandlerThread("ThreadManager");
        reportThreadPool = Executors.newCachedThreadPool();
        // A single thread, so postIO and postIONotSafe work runs one task at a time in submission
        // order.
        dbThreadPool = Executors.newSingleThreadExecutor();
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        init = true;
    }

    public static ThreadManager getInstance() {
        if (instance == null) {
            synchronized (ThreadManager.class) {
                if (instance == null) {
                    ThreadManager manager = new ThreadManager();
                    // Runs under the class lock, so only the first caller initialises; the
                    // instance is published only once init is done.
                    manager.init();
                    instance = manager;
                }
            }
        }
        return instance;
    }

    public void post(Task task) {
        if (init && handler != null) {
            handler.post(task);
        }
    }

    public void postIONotSafe(Runnable runnable){
        if (init && dbThreadPool != null && !dbThreadPool.isShutdown()) {
            dbThreadPool.execute(runnable);
        }
    }

    public void postIO(Task task) {
        if (init && dbThreadPool != null && !dbThreadPool.isShutdown()) {
            dbThreadPool.execute(task);
        }
    }

    public void postReport(Task task) {
        if (init && reportThreadPool != null && !reportThreadPool.isShutdown()) {
            reportThreadPool.execute(task);
        }
    }

    /**
     * The task reposts itself period ms after it finishes. With period 1000 and a 200 ms task,
     * runs start about 1200 ms apart, and this repeats until the handler thread quits.
     */
    public void scheduleAtFixedRate(final Task task, long delay, final long period) {
        if (init && handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    task.run();
                    handler.postDelayed(this, period);
                }
            }, delay);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public void stop() {
        init = false;
        // Quitting the looper discards queued messages, including pending periodic tasks.
        handlerThread.quit();
        dbThreadPool.shutdown();
        reportThreadPool.shutdown();
    }

    public static void release() {
        if (instance != null) {
            instance.stop();
        }
        instance = null;
    }
}
