/*
 * Holds the process-wide update state shared by DownloadCallbackListener, PatchResultReceiver and
 * UpdateTimeoutRunnable, which read and write its fields directly without locking. Downloads are
 * started through startDownload, which registers one DownloadInfo per URL with DownloadManager and
 * queues a task whose callback drives the state. cancel removes that task and marks the manager
 * paused. The Handler field is created with the looper of the thread that first calls getInstance,
 * and merge timeouts are posted to it.
 */
package com.meituan.android.uptodate;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.meituan.android.downloadmanager.ExecutorManager;
import com.meituan.android.downloadmanager.DownloadManager;
import com.meituan.android.downloadmanager.model.DownloadInfo;
import com.meituan.android.uptodate.interfac.UpdateListener;
import com.meituan.android.uptodate.model.VersionInfo;
import com.meituan.android.uptodate.util.StorageUtils;

/**
 * 检查升级信息
 * 任务触发绑定的线程与{@link UpdateManager#getInstance(Context)}所在线程一致
 * 如需要在异步线程使用UpdateManager,需要在异步线程调用{@link UpdateManager#getInstance(Context)}
 */
public class UpdateManager {

  /**
   * State codes stored in state and sent to UpdateListener.onStateChanged; the error and timeout
   * codes are sent to the listener but are not assigned to state by these classes.
   */
  static final int STATE_DOWNLOADING = 4;
  static final int STATE_DOWNLOADED = 5;
  static final int STATE_MERGING = 6;
  static final int STATE_MERGED = 7;
  static final int STATE_DOWNLOAD_ERROR = 8;// 下载失败
  static final int STATE_DOWNLOAD_TIMEOUT = 9;// 下载超时
  private static UpdateManager instance;//TODO:换成原子

  public Context context;
  public boolean forceUpdate;
  public VersionInfo versionInfo;
  public int state;
  public boolean paused;
  public boolean notified;
  public boolean silent;
  public String source;
  public boolean downloadComplete;
  public UpdateListener listener;
  public String downloadUrl;
  /*package*/ String statsTag;

  /**
   * When patch timed out(over 300s)
   */
  /*package*/ boolean timedOut = false;
  /**
   * Whether patch result received, in other words, whether patch is done(either successfully or unsuccessfully)
   */
  /*package*/ boolean resultReceived = false;
  /*package*/Handler handler = new Handler();

  /**
   * 合并超时时间，单位：毫秒
   */
  static long timeoutMillis = 300000L;

  private UpdateManager(Context context) {
    // Keeping the application context means the singleton never holds on to the Activity or
    // Service passed in.
    this.context = context.getApplicationContext();
  }

  /**
   * 获得全局唯一实例
   */
  public static UpdateManager getInstance(Context context) {
    // Double-checked creation: the context given on later calls is ignored once the instance
    // exists.
    if (null == instance) {
      synchronized (UpdateManager.class) {
        if (null == instance) {
          instance = new UpdateManager(context);
        }
      }
    }
    return instance;
  }

  public final UpdateManager setForceUpdate(boolean forceUpdate) {
    this.forceUpdate = forceUpdate;
    // Returns the singleton, which is the same object as this once it has been created.
    return instance;
  }

  /**
   * 取消正在执行中的更新任务
   */
  public final void cancel() {
    DownloadManager downloadManager = DownloadManager.getInstance(context);
    String downloadUrl = this.downloadUrl;
    // With no current URL, cancel only sets paused and notifies the listener.
    if (!TextUtils.isEmpty(downloadUrl)) {
      DownloadManager.DownloadTask task = downloadManager.downloadTasks.remove(downloadUrl);
      if (task != null) {
        ExecutorManager.getInstance().remove(task);
        DownloadManager.DownloadTask.cancel(task);
      }
      DownloadInfo info = downloadManager.downloadInfos.get(downloadUrl);
      if (info != null) {
        // Sets state 3, which is one of the states from which startDownload will build a new task
        // for this URL.
        info.state = 3;
      }
    }
    paused = true;
    if (listener != null) {
      // The listener is told that the current phase has ended, but the state field itself is left
      // unchanged.
      if (state == STATE_DOWNLOADING) {
        listener.onStateChanged(STATE_DOWNLOADED, versionInfo);
      } else if (state == STATE_MERGING) {
        listener.onStateChanged(STATE_MERGED, versionInfo);
      }
    }
  }

  /**
   * 开始下载, isPatch表示下载的是否为差量包
   */
  static void startDownload(UpdateManager manager, String downloadUrl, boolean isPatch, String statsTag) {
    // These flags are reset before the URL check, so an empty URL still clears paused and
    // downloadComplete and replaces downloadUrl, but starts nothing.
    manager.downloadComplete = false;
    manager.downloadUrl = downloadUrl;
    manager.paused = false;
    String destDir = StorageUtils.getUpdateDir(manager.context);
    DownloadManager downloadManager = DownloadManager.getInstance(manager.context);
    DownloadCallbackListener callback = new DownloadCallbackListener(manager, isPatch, statsTag);
    if (!TextUtils.isEmpty(downloadUrl)) {
      // The stats tag is shared by writing it to both the DownloadManager singleton and this
      // manager.
      downloadManager.statsTag = statsTag;
      manager.statsTag = statsTag;
      // A DownloadInfo is reused for each URL; a new one starts in state 1, which always leads to
      // a task.
      DownloadInfo info = downloadManager.downloadInfos.get(downloadUrl);
      if (info == null) {
        info = new DownloadInfo();
        info.url = downloadUrl;
        info.state = 1;
        info.destDir = destDir;
        info.reportType = "meituan_platform";
        downloadManager.downloadInfos.put(downloadUrl, info);
      }
      // A task is created only for states 1, 3, 4 or 5. For any other state, no new task is queued
      // and the callback built above is never registered.
      if (info.state == 1 || info.state == 5 || info.state == 3 || info.state == 4) {
        DownloadManager.DownloadTask task = downloadManager.new DownloadTask(info, callback);
        downloadManager.downloadTasks.put(downloadUrl, task);
        ExecutorManager.getInstance().execute(task);
      }
    }
  }

}
