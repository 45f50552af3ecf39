/*
 * Wraps one DownloadTask; each run makes one and passes it to the report runnables it posts.
 */
package com.meituan.android.downloadmanager;

import com.meituan.android.downloadmanager.DownloadManager.DownloadTask;

/**
 * The task whose results the Report*Task runnables deliver.
 */
final class ReportTask {

    final DownloadTask task;

    ReportTask(DownloadTask task) {
        this.task = task;
    }
}
