/*
 * Runnable that hands a downloaded/total pair to the task's callback through onProgress; both
 * values are captured at construction, so each instance reports the counts as they were when it
 * was created.
 */
package com.meituan.android.downloadmanager;

import com.meituan.android.downloadmanager.DownloadManager.DownloadTask;

final class ReportProgressTask implements Runnable {

    final DownloadTask task;
    final long downloaded, total;

    ReportProgressTask(DownloadTask task, long downloaded, long total) {
        this.task = task;
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public final void run() {
        if (task.callback != null && !task.cancelled) {
            task.callback.onProgress(downloaded, total);
        }
    }
}
