/*
 * Creates a BlockingQueueCacheManager lazily, using double-checked locking over a volatile field.
 */
package com.meituan.android.common.performance.cache;

/**
 * Hands out the one cache manager of the process.
 */
public class CacheManagerFactory {
    private static volatile ICacheManager sInstance;

    public static ICacheManager getInstance() {
        if (sInstance == null) {
            synchronized (CacheManagerFactory.class) {
                if (sInstance == null) {
                    sInstance = new BlockingQueueCacheManager();
                }
            }
        }
        return sInstance;
    }

    public static void release() {
        // Cleared before the old manager's release runs, so any later getInstance call builds a
        // new one.
        ICacheManager manager = sInstance;
        sInstance = null;
        if (manager != null) {
            manager.release();
        }
    }
}
