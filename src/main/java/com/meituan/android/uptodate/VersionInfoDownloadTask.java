/*
 * Runs the version check inherited from VersionCheckTask with the given version code, URL, channel
 * and forceUpdate flag, and passes the VersionInfo it produces to the callback on the main thread.
 */
package com.meituan.android.uptodate;

import android.content.Context;

import com.meituan.android.uptodate.model.VersionInfo;

/**
 * 版本信息下载task
 */
public final class VersionInfoDownloadTask extends com.meituan.android.uptodate.download.VersionCheckTask {

  final com.meituan.android.uptodate.interfac.UpdateCallback callback;

  final UpdateManager manager;

  public VersionInfoDownloadTask(UpdateManager manager, Context context, int versionCode, String checkUrl,
                                 String channel, boolean forceUpdate,
                                 final com.meituan.android.uptodate.interfac.UpdateCallback callback) {
    super(context, versionCode, checkUrl, channel, forceUpdate);
    this.manager = manager;
    this.callback = callback;
  }

  @Override
  protected final void onPostExecute(VersionInfo versionInfo) {
    // The parent's post-execute handling runs first; the callback is skipped when none was given.
    super.onPostExecute(versionInfo);
    if (callback != null) {
      callback.onResult(versionInfo);
    }
  }
}
