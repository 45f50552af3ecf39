/*
 * Runs on the main thread after the flush delay and moves all buffered lines into a new list. That
 * list becomes a ReportTask on the shared executor, so bufferList can be cleared and refilled
 * while the upload runs.
 */
package com.dianping.monitor.impl;

import java.util.LinkedList;
import java.util.List;

final class ReportFlusher implements Runnable {
    final DnsMonitorService service;

    ReportFlusher(DnsMonitorService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        synchronized (this.service.bufferLock) {
            if (!this.service.bufferList.isEmpty()) {
                List batch = new LinkedList();
                batch.addAll(this.service.bufferList);
                this.service.bufferList.clear();
                DnsMonitorService.ReportTask reportTask = service.new ReportTask(batch);
                DnsMonitorService.executor.execute(reportTask);
                // Cleared under the lock, so the next addReport schedules a fresh flush.
                service.scheduled = false;
            }
        }
    }
}
