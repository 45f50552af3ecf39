/*
 * Lazily creates one shared TaskPool under a static lock and hands it out to callers. The pool
 * runs submitted Runnables on an executor that it builds on first use and rebuilds whenever the
 * old one has been shut down, and it can drop Runnables that are still waiting in the queue.
 */
package com.meituan.android.downloadmanager;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorManager {

    private static Object lock = new Object();

    private static TaskPool instance = null;

    public static TaskPool getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new TaskPool();
            }
            return instance;
        }
    }

    public static final class TaskPool {

        private int corePoolSize = 2;
        private int maximumPoolSize = 2;
        private long keepAliveTime = 5;

        private ThreadPoolExecutor executor;

        TaskPool() {
        }

        public final synchronized void execute(Runnable runnable) {
            if (executor == null || executor.isShutdown()) {
                // Core and maximum sizes are both 2 with an unbounded LinkedBlockingQueue, so at
                // most two Runnables run at once and the rest wait; the keep-alive never applies
                // because no threads exist beyond the core size.
                executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
            }
            executor.execute(runnable);
        }

        public final synchronized void remove(Runnable runnable) {
            // Acts on a live executor or one shut down but still terminating; removal only affects
            // the queue, so a Runnable already taken by a thread keeps running.
            if (executor != null && (!executor.isShutdown() || executor.isTerminating())) {
                executor.getQueue().remove(runnable);
            }
        }
    }
}
