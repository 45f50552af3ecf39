/*
 * Posted on manager.handler with a delay of timeoutMillis when a merge starts. If no patch result
 * has arrived by then, it sets timedOut so that a late PatchResultReceiver result is dropped. It
 * then reports the merge as finished, clears the merge and patch files and restarts as a full APK
 * download. When the result arrives first, the receiver removes this runnable, and the
 * resultReceived check also covers a run after the result.
 */
package com.meituan.android.uptodate;

import com.meituan.android.uptodate.model.VersionInfo;
import com.meituan.android.uptodate.util.StorageUtils;

/*package*/ final class UpdateTimeoutRunnable implements Runnable {

  final UpdateManager manager;
  final boolean silent;
  final VersionInfo versionInfo;
  final String statsTag;

  UpdateTimeoutRunnable(UpdateManager manager, boolean silent, VersionInfo versionInfo, String statsTag) {
    this.manager = manager;
    this.silent = silent;
    this.versionInfo = versionInfo;
    this.statsTag = statsTag;
  }

  @Override
  public void run() {
    if (!manager.resultReceived) {//patch timeout
      manager.timedOut = true;
      manager.state = UpdateManager.STATE_MERGED;
      if (manager.listener != null && !silent) {
        manager.listener.onStateChanged(UpdateManager.STATE_MERGED, versionInfo);
      }
      StorageUtils.clearMergeFiles(manager.context, true);
      StorageUtils.clearPatchFiles(manager.context);
      UpdateManager.startDownload(manager, versionInfo.appHttpsUrl, false, statsTag);
    }
  }
}
