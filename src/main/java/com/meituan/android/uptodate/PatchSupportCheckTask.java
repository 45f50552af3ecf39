/*
 * Tests off the main thread whether archive patching can be used, then on the main thread starts
 * the first download. That is the diff URL when patching is supported and a diff URL is present,
 * and the full APK URL otherwise.
 */
package com.meituan.android.uptodate;

import android.os.AsyncTask;
import android.text.TextUtils;

/**
 * 差量包支持检测task
 */
public final class PatchSupportCheckTask extends AsyncTask<Object, Object, Boolean> {

  final UpdateManager manager;
  final String statsTag;

  public PatchSupportCheckTask(UpdateManager manager, String statsTag) {
    this.manager = manager;
    this.statsTag = statsTag;
  }

  @Override
  protected final Boolean doInBackground(Object[] objects) {
    return isArchivePatchSupported();
  }

  @Override
  protected final void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    // If patching is supported but neither URL is present, nothing is started. If it is
    // unsupported, the full URL is passed even when empty, and startDownload then starts nothing.
    if (result) {// 若差量包服务可用,优先下载差量包,否则下载全量包
      String appHttpsUrl = manager.versionInfo.appHttpsUrl;
      if (manager.versionInfo.diffInfo != null
          && !TextUtils.isEmpty(manager.versionInfo.diffInfo.diffHttpsUrl)) {
        String diffHttpsUrl = manager.versionInfo.diffInfo.diffHttpsUrl;
        UpdateManager.startDownload(manager, diffHttpsUrl, true, statsTag);
      } else if (!TextUtils.isEmpty(manager.versionInfo.appHttpsUrl)) {
        UpdateManager.startDownload(manager, appHttpsUrl, false, statsTag);
      }
    } else {// 若差量包服务不可用,下载全量包
      UpdateManager.startDownload(manager, manager.versionInfo.appHttpsUrl, false, statsTag);
    }
  }

  /**
   * Any Exception thrown while creating the object or running its check is caught and counted as
   * unsupported.
   */
  private static Boolean isArchivePatchSupported() {
    try {
      new com.google.archivepatcher.shared.b();
      return com.google.archivepatcher.shared.b.b();
    } catch (Exception e) {
    }
    return false;
  }
}
