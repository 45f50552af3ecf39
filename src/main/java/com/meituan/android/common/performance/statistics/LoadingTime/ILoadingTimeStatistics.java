/*
 * Interface with two methods, start and end, taking and returning nothing.
 */
package com.meituan.android.common.performance.statistics.LoadingTime;

public interface ILoadingTimeStatistics {
    void start();

    void end();
}
