/*
 * ActivityUtil calls these when the whole app moves between foreground and background.
 */
package com.meituan.android.common.performance.utils;

public interface ApplicationSwitchMonitor {
    void applicationEnterForeground();

    void applicationEnterBackground();
}
