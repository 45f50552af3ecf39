/*
 * Handles the download manager's callbacks for one update download, which is either a full APK or
 * a diff patch, and drives the shared UpdateManager fields and the listener notifications. On
 * success, a full APK is moved to the APK path and installed unless the update is silent or
 * already notified. A patch is moved to the patch path and checked against the expected md5. If it
 * matches, it is handed to PatchService for merging, with a timeout posted on manager.handler. A
 * bad checksum, a failure to prepare the merge, a failed download or a timeout during a patch
 * download all call UpdateManager.startDownload with the full APK URL and isPatch false, so the
 * retry gets a new listener of the full kind.
 */
package com.meituan.android.uptodate;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.meituan.android.patch_service.PatchService;
import com.meituan.android.uptodate.util.StorageUtils;
import com.meituan.android.uptodate.util.VersionUtils;

import java.io.File;

/*package*/ final class DownloadCallbackListener implements
    com.meituan.android.downloadmanager.callback.DownloadCallback {

  /**
   * Shared singleton whose public and package fields this listener writes directly;
   * PatchResultReceiver and UpdateTimeoutRunnable read the same fields.
   */
  final UpdateManager manager;
  /**
   * Chooses the target path on success, and decides whether a failure or timeout falls back to a
   * full download or is reported as an error.
   */
  final boolean isPatch;
  /**
   * Passed unchanged to every follow-up download, timeout runnable and patch receiver started from
   * here.
   */
  final String statsTag;

  DownloadCallbackListener(UpdateManager manager, boolean isPatch, String statsTag) {
    this.manager = manager;
    this.isPatch = isPatch;
    this.statsTag = statsTag;
  }

  @Override
  public final void onStart(final long size) {// 开始下载
    // Clears the merge-timeout flags at the start of every download, so that a timedOut left over
    // from an earlier merge cannot make PatchResultReceiver drop the next result.
    manager.timedOut = false;
    manager.resultReceived = false;
    // A paused manager gets no start notifications, but state is still set to downloading below.
    if (manager.listener != null && !manager.silent && !manager.paused) {
      manager.listener.onStateChanged(UpdateManager.STATE_DOWNLOADING, manager.versionInfo);
      // The first progress value is posted to the main looper, so it reaches the listener after
      // onStateChanged. The listener is checked again because it may be cleared before the
      // runnable runs.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          if (manager.listener != null) {
            manager.listener.onProgress(63L, size);
          }
        }
      });
    }
    manager.state = UpdateManager.STATE_DOWNLOADING;
  }

  @Override
  public final void onProgress(long written, long count) {
    // Unlike onStart, progress is forwarded even while paused; only silent suppresses it.
    if (manager.listener != null && !manager.silent) {
      manager.listener.onProgress(written, count);
    }
  }

  @Override
  public final void onSuccess(String path) {// 下载成功, 若是差量包, 执行合成
    // An empty path makes the whole success callback do nothing: no state change, no install and
    // no fallback.
    if (!TextUtils.isEmpty(path)) {
      File tempFile = new File(path);
      File targetFile;
      if (!isPatch) {// 不是增量包, 直接安装该文件
        targetFile = new File(StorageUtils.getApkPath(manager.context));
      } else {/**增量包,进行合成**/
        targetFile = new File(StorageUtils.getPatchPath(manager.context));
      }
      // Any leftover file at the target is removed first, so a false result from renameTo means
      // the downloaded file itself could not be moved.
      targetFile.delete();
      // A failed move is handled like a failed download: a patch falls back to the full APK, and a
      // full APK reports an error.
      if (!tempFile.renameTo(targetFile)) {
        onFailure();
        return;
      }

      if (manager.listener != null && !manager.silent) {
        manager.listener.onStateChanged(UpdateManager.STATE_DOWNLOADED, manager.versionInfo);
      }
      manager.state = UpdateManager.STATE_DOWNLOADED;

      if (isPatch) {//判断增量文件和版本信息中的md5值是否一致
        // When versionInfo, diffInfo or md5Diff is missing, an empty string is compared instead,
        // so the null case never dereferences anything.
        boolean mergable = TextUtils.equals(manager.versionInfo != null && manager.versionInfo.diffInfo != null &&
                !TextUtils.isEmpty(manager.versionInfo.diffInfo.md5Diff) ? manager.versionInfo.diffInfo.md5Diff : "",
            VersionUtils.getFileMd5(new File(StorageUtils.getPatchPath(manager.context))));

        if (mergable) {//增量文件MD5值相同,可以merge,则进入下一个阶段
          if (manager.listener != null && !manager.silent && !manager.paused) {
            manager.listener.onStateChanged(UpdateManager.STATE_MERGING, manager.versionInfo);
          }
          manager.state = UpdateManager.STATE_MERGING;

          // Preparing the merge files runs off the main thread; onPostExecute runs back on the
          // main thread, where the handler and the listener are used.
          new AsyncTask<Object, Object, Boolean>() {// merge文件: old.apk + diff ---> new.apk

            @Override
            protected Boolean doInBackground(Object[] params) {
              // A non-null result from prepareMergeFiles is the only signal that the merge inputs
              // are ready.
              return StorageUtils.prepareMergeFiles(manager.context, true) != null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
              super.onPostExecute(result);
              if (result) {
                String currentApk = StorageUtils.getCurrentApkPath(manager.context, true);
                String oldApk = StorageUtils.getOldApkPath(manager.context);
                String patchFile = StorageUtils.getPatchPath(manager.context);
                // The merge output is a temporary file in the update directory. If that directory
                // path is empty, newApk stays empty and is passed to PatchService as it is.
                String newApk = StorageUtils.getUpdateDir(manager.context);
                if(!TextUtils.isEmpty(newApk)){
                  newApk += File.separator + "update_merge.temp";
                }
                // The timeout is posted before the patch starts. If PatchResultReceiver has not
                // cleared manager.handler within timeoutMillis (300000 ms, five minutes),
                // UpdateTimeoutRunnable abandons the merge. The receiver's handler uses the main
                // looper, so results arrive on the main thread.
                manager.handler.postDelayed(new UpdateTimeoutRunnable(manager, manager.silent, manager.versionInfo, statsTag), UpdateManager.timeoutMillis);
                PatchService.startPatch(manager.context, currentApk, oldApk, patchFile, newApk, new PatchResultReceiver(manager,
                    new Handler(manager.context.getMainLooper()), manager.versionInfo, manager.silent, statsTag));
              } else {
                // When preparation fails, the full download is queued first; the listener is then
                // notified and the merge and patch files are cleared.
                UpdateManager.startDownload(manager, manager.versionInfo.appHttpsUrl, false, statsTag);
                // 无法合并, 下载全量包
                if (manager.listener != null && !manager.silent) {
                  manager.listener.onStateChanged(UpdateManager.STATE_MERGED, manager.versionInfo);
                }
                StorageUtils.clearMergeFiles(manager.context, true);
                StorageUtils.clearPatchFiles(manager.context);
                manager.state = UpdateManager.STATE_MERGED;
              }
            }
          }.execute();
        } else {// 增量包与版本信息中的MD5值不一致, 直接下载原包
          // On a checksum mismatch, state is left at STATE_DOWNLOADED and no merging state is
          // reported before the full download restarts.
          StorageUtils.clearMergeFiles(manager.context, true);
          StorageUtils.clearPatchFiles(manager.context);
          UpdateManager.startDownload(manager, manager.versionInfo.appHttpsUrl, false, statsTag);
        }
      } else {
        // Only the full-APK branch marks downloadComplete on success; a patch sets it only after
        // falling back to a full download.
        manager.downloadComplete = true;
        if (manager.listener != null && !manager.silent) {
          manager.listener.onStateChanged(UpdateManager.STATE_DOWNLOADED, manager.versionInfo);
        }
        manager.state = UpdateManager.STATE_DOWNLOADED;
        // 非静默
        if (!manager.silent && !manager.notified) {
          // Installation is started directly only when the update is visible and the user has not
          // already been notified; paused is not consulted on this path.
          VersionUtils.startInstall(manager.context, manager.source, manager.versionInfo.currentVersion, manager.listener);
        }
      }
    }
  }

  @Override
  public final void onFailure() {// 下载失败
    // Marks the download as finished before deciding between a full-download fallback for a patch
    // and an error report for a full APK.
    manager.state = UpdateManager.STATE_DOWNLOADED;
    manager.downloadComplete = true;
    if (manager.listener != null && !manager.silent) {
      manager.listener.onStateChanged(UpdateManager.STATE_DOWNLOADED, manager.versionInfo);
    }

    // 若增量更新失败之后需要进行全量更新
    if (isPatch) {
      UpdateManager.startDownload(manager, manager.versionInfo.appHttpsUrl, false, statsTag);
    } else {// 全量更新失败之后提示用户更新失败
      if (!manager.silent) {
        if (manager.listener != null) {
          // The error state is sent with null instead of versionInfo. A Toast is shown only when
          // no listener is set.
          manager.listener.onStateChanged(UpdateManager.STATE_DOWNLOAD_ERROR, null);
        } else {
          Toast.makeText(manager.context, UpdateResources.StringResources.update_download_failed, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  @Override
  public final void onTimeout() { // 下载超时
    // Mirrors onFailure, except that it uses the timeout state code and the timeout message.
    manager.state = UpdateManager.STATE_DOWNLOADED;
    manager.downloadComplete = true;
    if (manager.listener != null && !manager.silent) {
      manager.listener.onStateChanged(UpdateManager.STATE_DOWNLOADED, manager.versionInfo);
    }
    // 若增量更新失败之后需要进行全量更新
    if (isPatch) {
      UpdateManager.startDownload(manager, manager.versionInfo.appHttpsUrl, false, statsTag);
    } else {// 全量更新失败之后提示用户更新超时
      if (!manager.silent) {
        if (manager.listener != null) {
          manager.listener.onStateChanged(UpdateManager.STATE_DOWNLOAD_TIMEOUT, null);
        } else {
          Toast.makeText(manager.context, UpdateResources.StringResources.update_download_timeout, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

}
