/*
 * Lazily starts one shared HandlerThread and hands out its Looper, starting a new thread if the
 * old one has died. Synchronization keeps two callers from starting two threads.
 */
package com.dianping.nvnetwork.util;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * One shared background thread for the network handlers.
 */
public final class BackgroundLooper {
    private static HandlerThread thread;

    public static synchronized Looper getLooper() {
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("nv_background");
            thread.start();
        }
        return thread.getLooper();
    }
}
