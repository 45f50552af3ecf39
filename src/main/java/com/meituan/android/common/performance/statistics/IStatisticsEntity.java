/*
 * A statistic with init and release around its lifetime, and a String key.
 */
package com.meituan.android.common.performance.statistics;

public interface IStatisticsEntity {
    void init();

    void release();

    String getKey();
}
