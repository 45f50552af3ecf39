/*
 * Receives PatchService's merge result on the main-looper handler given at construction, and
 * finishes a patch update. Results that arrive after UpdateTimeoutRunnable has set
 * manager.timedOut are dropped. Otherwise the pending posts on manager.handler are cleared and
 * resultReceived is set, so a later timeout run does nothing. A merged file whose md5 matches gets
 * a JSON block written into it and is moved to the APK path; then temp files are cleared, success
 * is reported and installation starts. A mismatch or any exception reports a reason code and falls
 * through to common cleanup, which restarts as a full download.
 */
package com.meituan.android.uptodate;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.meituan.android.common.babel.Babel;
import com.meituan.android.patch_service.PatchService;
import com.meituan.android.uptodate.model.VersionInfo;
import com.meituan.android.uptodate.util.StorageUtils;
import com.meituan.android.uptodate.util.VersionUtils;
import com.meituan.android.walle.d;
import com.meituan.android.walle.g;
import com.meituan.android.walle.g$1;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*package*/ final class PatchResultReceiver extends ResultReceiver {

  final UpdateManager manager;
  /**
   * versionInfo and silent are captured when the merge starts, so later changes to the manager's
   * fields do not affect how this result is handled.
   */
  final VersionInfo versionInfo;
  final boolean silent;
  final String statsTag;

  PatchResultReceiver(UpdateManager manager, Handler handler, VersionInfo versionInfo, boolean silent, String
      statsTag) {
    super(handler);
    this.manager = manager;
    this.versionInfo = versionInfo;
    this.silent = silent;
    this.statsTag = statsTag;
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData) {
    super.onReceiveResult(resultCode, resultData);
    //receive result after patch timedout, ignore it
    if (manager.timedOut) {
      return;
    }
    // Passing null removes every pending callback and message on manager.handler, including the
    // UpdateTimeoutRunnable posted before the merge.
    manager.handler.removeCallbacksAndMessages(null);
    manager.resultReceived = true;
    try {
      String retPath = PatchService.getResultPath(resultData);

      String retMd5 = VersionUtils.getFileMd5(new File(retPath));
      // The merged file must match diffInfo.md5New; a mismatch is reported as "md5new" and then
      // falls back to a full download.
      if (TextUtils.equals(versionInfo.diffInfo.md5New, retMd5)) {// 合成包md5校验通过
        //walle
        VersionInfo.DiffInfo diffinfo = versionInfo.diffInfo;
        try {
          File newFile = new File(retPath);
          String channel = diffinfo.channel;
          Map<String, String> extraInfo = diffinfo.extraInfo;
          // Entries are merged in a fixed order: first the map from d.a(newFile), then extraInfo,
          // then channel. Later sources override earlier ones for the same key.
          Map<String, String> walleInfo = new HashMap<>();
          Map<String, String> fileWalleInfo = d.a(newFile);
          if (fileWalleInfo != null) {
            walleInfo.putAll(fileWalleInfo);
          }
          if (extraInfo != null) {
            // This removes the key from the VersionInfo's own extraInfo map, so the separate
            // channel field is the only source of that key.
            extraInfo.remove("channel");//channel已存在单独字段(channel),因此清除掉,避免channel不一样
            walleInfo.putAll(extraInfo);
          }
          if (channel != null && channel.length() > 0) {
            walleInfo.put("channel", channel);
          }
          String value = new JSONObject(walleInfo).toString();
          // The JSON is encoded as UTF-8 into a buffer that is exactly its length. Flipping it
          // sets position 0 and limit to the length, ready to be read.
          byte[] v2Bytes = value.getBytes("UTF-8");
          ByteBuffer v2Buffer = ByteBuffer.allocate(v2Bytes.length);
          v2Buffer.order(ByteOrder.LITTLE_ENDIAN);
          v2Buffer.put(v2Bytes, 0, v2Bytes.length);
          ((Buffer) v2Buffer).flip();

          Map<Integer, ByteBuffer> newV2 = new HashMap<>();
          newV2.put(1903654775, v2Buffer);
          //写入apk V2 字段
          g.a(newFile, new g$1(newV2));
          // State becomes merged before the move. If the rename then fails, the IOException is
          // caught below, reported as "walle", and a full download starts.
          manager.state = UpdateManager.STATE_MERGED;
          if (!new File(retPath).renameTo(new File(StorageUtils.getApkPath(manager.context)))) {
            throw new IOException("rename " + retPath);
          }
          StorageUtils.deleteFile(retPath);

          StorageUtils.clearMergeFiles(manager.context, true);
          StorageUtils.clearPatchFiles(manager.context);
          // Success is reported with manager.statsTag, not with the statsTag field of this
          // receiver.
          VersionUtils.reportPatchResult("success", 1, manager.statsTag);

          // Installation and the merged notification happen only when the update is visible, not
          // paused and not yet notified. The return skips the fallback in every case.
          if (!silent && !manager.paused && !manager.notified) {
            VersionUtils.startInstall(manager.context, manager.source, versionInfo.currentVersion, manager.listener);
            if (null != manager.listener && !silent) {
              manager.listener.onStateChanged(UpdateManager.STATE_MERGED, versionInfo);
            }
          }
          //merge success, return;
          return;
        } catch (Exception e) {
          Babel.log(e);
          // Any exception while building the map, writing the file or moving it is reported as
          // "walle".
          VersionUtils.reportPatchResult("walle", 0, manager.statsTag);
        }
      } else {
        VersionUtils.reportPatchResult("md5new", 0, manager.statsTag);
      }
    } catch (Exception e) {
      Babel.log(e);
      // The outer catch covers a failing getResultPath, md5 calculation or a null diffInfo,
      // reported as "dopatch".
      VersionUtils.reportPatchResult("dopatch", 0, manager.statsTag);
    }

    //not return, merge fail,go there
    if (manager.listener != null && !silent) {
      manager.listener.onStateChanged(UpdateManager.STATE_MERGED, versionInfo);
    }
    manager.state = UpdateManager.STATE_MERGED;
    // Unlike the timeout path, the failure cleanup also deletes the old APK copy before the full
    // download restarts.
    StorageUtils.deleteFile(StorageUtils.getOldApkPath(manager.context));
    StorageUtils.clearMergeFiles(manager.context, true);
    StorageUtils.clearPatchFiles(manager.context);
    // 合成失败，下载全量包
    UpdateManager.startDownload(manager, versionInfo.appHttpsUrl, false, statsTag);
  }
}
