/*
 * Immutable pair that KiteFly.log(Throwable, CrashInfo) copies into the log's optional map.
 */
package com.meituan.android.common.kitefly;

/**
 * Where a caught exception happened, sent with it as c_activity_name and crashVersion.
 */
public class CrashInfo {
    final String activityName;
    final String crashVersion;

    public CrashInfo(String activityName, String crashVersion) {
        this.activityName = activityName;
        this.crashVersion = crashVersion;
    }
}
