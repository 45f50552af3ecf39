/*
 * Collects text report lines in memory and uploads them in batches over HTTP POST. addReport drops
 * repeats seen within the flush interval and buffers the rest. For the first line of a batch it
 * posts a ReportFlusher to the main-thread handler, which passes the batch to a ReportTask on the
 * shared executor. bufferList, filterMap and scheduled are shared by these steps and are only
 * touched while holding bufferLock.
 */
package com.dianping.monitor.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DnsMonitorService {
    private static DnsMonitorService instance;
    /**
     * With an unbounded queue the pool only grows past its one core thread when the queue rejects
     * work, which does not happen here, so uploads run one after another on a single worker.
     */
    static Executor executor = new ThreadPoolExecutor(1, 2, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue());
    static boolean debugEnabled = MonitorDebugConfig.DEBUG;
    private Context context;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Five minutes, used both as the duplicate window in addReport and as the delay before a batch
     * is flushed.
     */
    int flushIntervalMillis = 300000;
    HashMap<String, Long> filterMap = new HashMap();
    List<String> bufferList = new LinkedList();
    final Object bufferLock = new Object();
    private int type;
    /**
     * True from the moment a flush is posted until ReportFlusher hands off a batch; while true,
     * new lines just join the pending batch.
     */
    boolean scheduled;

    private DnsMonitorService(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their context and
     * type arguments.
     */
    public static synchronized DnsMonitorService getInstance(Context context, int type) {
        if (instance == null)
            instance = new DnsMonitorService(context, type);
        return instance;
    }

    /**
     * Buffers one line; a line already buffered within the last flushIntervalMillis is dropped.
     * The first line of a batch schedules a ReportFlusher flushIntervalMillis later.
     */
    public void addReport(String line) {
        if (TextUtils.isEmpty(line)) {
            return;
        }
        synchronized (this.bufferLock) {
            long now = System.currentTimeMillis();
            Long last = this.filterMap.get(line);
            // Example: a line first seen at t=0 is dropped at t=200000, but at t=300000 the
            // difference is not below 300000, so it is buffered again and its time updated.
            if (last != null && now - last < this.flushIntervalMillis) {
                return;
            }
            this.filterMap.put(line, now);
            this.bufferList.add(line);
            if (!this.scheduled) {
                this.scheduled = true;
                this.mainHandler.postDelayed(new ReportFlusher(this), this.flushIntervalMillis);
            }
        }
    }

    final class ReportTask implements Runnable {
        private List<String> items;

        public ReportTask(List<String> items) {
            this.items = items;
        }

        @Override
        public final void run() {
            StringBuilder stringBuilder = new StringBuilder();
            // Each item is followed by a newline, so items a and b become "a\nb\n"; a null or
            // empty list gives empty content.
            if ((this.items != null) && (!this.items.isEmpty()))
                for (String item : this.items)
                    stringBuilder.append(item).append("\n");
            String content = stringBuilder.toString();
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                URL url = new URL(
                        com.dianping.monitor.impl.ServiceUrls.hijackApiUrl() + "v=2");
                if (DnsMonitorService.debugEnabled) {
                    Log.d("DNSMonitorService", "DNS URL : " + url);
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(10000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                outputStream = connection.getOutputStream();
                String body = "&content=" + URLEncoder.encode(content);
                // Empty content writes nothing, so the POST goes out with no body.
                if (!TextUtils.isEmpty(content))
                    outputStream.write(body.getBytes());
                // For status 400 or above getInputStream throws, so such responses end in the
                // catch below rather than the else branch.
                inputStream = connection.getInputStream();
                if (connection.getResponseCode() / 100 == 2) {
                    if (DnsMonitorService.debugEnabled)
                        Log.d("DNSMonitorService", "DNS report send success");
                } else if (DnsMonitorService.debugEnabled) {
                    Log.e("DNSMonitorService", "Failed to send DNS report");
                }
            } catch (Exception e) {
                // Exceptions and Errors both stop here, so a failed batch is only logged when
                // debugging and is not sent again.
                if (DnsMonitorService.debugEnabled)
                    Log.e("DNSMonitorService", "Failed to send DNS report " + e);
            } catch (Error err) {
                if (DnsMonitorService.debugEnabled)
                    Log.e("DNSMonitorService", "Failed to send DNS report " + err);
            } finally {
                if (outputStream != null)
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                if (connection != null)
                    connection.disconnect();
            }
        }
    }

}
