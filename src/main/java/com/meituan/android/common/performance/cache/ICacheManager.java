/*
 * A registry of Entity caches keyed by report URL, which also receives limit notices through
 * ILimitNotify.
 */
package com.meituan.android.common.performance.cache;

import com.meituan.android.common.performance.statistics.Entity;

/**
 * Keeps the caches by key and reports them.
 */
public interface ICacheManager extends ILimitNotify {
    ICache<Entity> registerCache(String reportUrl);

    void removeCache(String reportUrl);

    ICache<Entity> getCache(String reportUrl);

    void startCrashReport();

    void release();
}
