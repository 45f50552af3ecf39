/*
 * Single-method callback through which an update check hands back its outcome as one VersionInfo.
 */
package com.meituan.android.uptodate.interfac;

import com.meituan.android.uptodate.model.VersionInfo;

public interface UpdateCallback {
    /**
     * versionInfo is null when the check failed.
     */
    void onResult(VersionInfo versionInfo);
}
