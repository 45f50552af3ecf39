/*
 * One no-argument callback; ICacheManager extends it.
 */
package com.meituan.android.common.performance.cache;

/**
 * Told when a cache grows past its limit.
 */
public interface ILimitNotify {
    void limitNotify();
}
