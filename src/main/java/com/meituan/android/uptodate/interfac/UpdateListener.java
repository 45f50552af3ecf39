/*
 * Observer of a running update, told of each state change along with its VersionInfo, and of
 * progress as the written and count values.
 */
package com.meituan.android.uptodate.interfac;

import com.meituan.android.uptodate.model.VersionInfo;

public interface UpdateListener {
    /**
     * state: 4 downloading, 5 downloaded, 6 merging, 7 merged, 8 download failed, 9 download
     * timed out.
     */
    void onStateChanged(int state, VersionInfo versionInfo);

    void onProgress(long written, long count);
}
