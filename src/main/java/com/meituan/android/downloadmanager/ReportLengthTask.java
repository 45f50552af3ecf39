/*
 * Runnable that passes the total length to the task's callback through onStart, skipped when the
 * task is cancelled or has no callback.
 */
package com.meituan.android.downloadmanager;

final class ReportLengthTask implements Runnable {

    final ReportTask reporter;
    final long length;

    ReportLengthTask(ReportTask reporter, long length) {
        this.reporter = reporter;
        this.length = length;
    }

    @Override
    public final void run() {
        if (!reporter.task.cancelled && reporter.task.callback != null) {
            reporter.task.callback.onStart(length);
        }
    }
}
