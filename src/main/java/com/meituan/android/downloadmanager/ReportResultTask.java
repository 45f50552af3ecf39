/*
 * Runnable that reports the final outcome through the reporter's task callback: onSuccess with the
 * task's file when success is true, otherwise onFailure; nothing is reported for a cancelled task
 * or a null callback.
 */
package com.meituan.android.downloadmanager;

final class ReportResultTask implements Runnable {

    final ReportTask reporter;
    final boolean success;

    ReportResultTask(ReportTask reporter, boolean success) {
        this.reporter = reporter;
        this.success = success;
    }
    
    @Override
    public final void run() {
        if (reporter.task.callback != null && !reporter.task.cancelled) {
            if (!success) {
                reporter.task.callback.onFailure();
            } else {
                reporter.task.callback.onSuccess(reporter.task.file);
            }
        }
    }
}
