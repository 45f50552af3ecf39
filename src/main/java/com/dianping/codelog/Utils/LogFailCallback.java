/*
 * Callback with no arguments that LogUtils.uploadLog calls when an upload fails.
 */
package com.dianping.codelog.Utils;

public interface LogFailCallback {
    void onFail();
}
