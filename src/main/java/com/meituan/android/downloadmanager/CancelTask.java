/*
 * Runnable that cancels a download task's in-flight call when one is set, swallowing any exception
 * from the cancel so the thread running it carries on.
 */
package com.meituan.android.downloadmanager;

import com.meituan.android.downloadmanager.DownloadManager.DownloadTask;

final class CancelTask implements Runnable {

    final DownloadTask task;

    CancelTask(DownloadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.task.call != null) {
            try {
                this.task.call.cancel();
            } catch (Exception ignored) {
            }
        }
    }
}
