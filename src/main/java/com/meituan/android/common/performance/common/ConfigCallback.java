/*
 * Takes no arguments, so any config data has to be read elsewhere.
 */
package com.meituan.android.common.performance.common;

/**
 * Called once the server config has arrived with a sample hit.
 */
public interface ConfigCallback {
    void onConfigBack();
}
