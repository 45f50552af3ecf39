package com.meituan.android.downloadmanager;

final class ReportDataTask implements Runnable {

    final ReportTask reporter;

    ReportDataTask(ReportTask reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        // Skipped when cancelled or without a callback; otherwise reports the task's file through
        // onSuccess.
        if (!reporter.task.cancelled && reporter.task.callback != null) {
            reporter.task.callback.onSuccess(reporter.task.file);
        }
    }
}
