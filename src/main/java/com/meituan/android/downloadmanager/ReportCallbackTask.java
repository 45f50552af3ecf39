package com.meituan.android.downloadmanager;

import com.meituan.android.downloadmanager.DownloadManager.DownloadTask;
import com.meituan.android.downloadmanager.callback.DownloadCallback;

/**
 * Runnable that reports a download outcome to the given callback, skipped when the task is
 * cancelled or the callback is null.
 */
final class ReportCallbackTask implements Runnable {

    final DownloadTask task;
    final DownloadCallback callback;
    final boolean success;

    ReportCallbackTask(DownloadTask task, DownloadCallback callback) {
        this.task = task;
        this.callback = callback;
        // The only constructor fixes success to false and the field is final, so run can only ever
        // call onFailure.
        this.success = false;
    }

    @Override
    public final void run() {
        if (callback != null && !task.cancelled) {
            if (!success) {
                callback.onFailure();
            } else {
                callback.onSuccess(task.file);
            }
        }
    }
}
