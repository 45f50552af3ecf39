/*
 * Receives the status that NetReport.crashReport got, or -1 when the request failed.
 */
package com.meituan.android.common.performance.serialize;

public interface NetCallback {
    void onLoadFinish(int statusCode);
}
