package com.meituan.android.downloadmanager;

import com.meituan.android.downloadmanager.DownloadManager.DownloadTask;

final class ReportCompleteTask implements Runnable {

    final DownloadTask task;

    ReportCompleteTask(DownloadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // Same check as ReportDataTask; passes the task's file to onSuccess unless cancelled.
        if (task.callback != null && !task.cancelled) {
            task.callback.onSuccess(task.file);
        }
    }
}
