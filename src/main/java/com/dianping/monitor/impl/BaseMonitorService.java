/*
 * Collects monitor events as tab-separated lines in a shared pending list and sends them in
 * batches on a single-thread executor. The first report after a send queues one task. Later
 * reports only append until that task runs, copies and clears the list under the same lock, and
 * resets scheduled. send joins the lines with newlines, gzips them and POSTs them with app, device
 * and version data in the query string. On failure the batch is dropped; it is logged only when
 * MonitorDebugConfig.DEBUG is set.
 */
package com.dianping.monitor.impl;

import android.content.Context;
import android.util.Log;

import com.dianping.monitor.MonitorLog;
import com.dianping.monitor.MonitorReporter;
import com.dianping.monitor.MonitorUtils;
import com.dianping.monitor.PlatformInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The MonitorReporter: each report becomes one tab-separated line; lines reported while a batch is
 * being sent go out together in the next one, gzipped, POSTed to the command-batch URL.
 */
public class BaseMonitorService implements MonitorReporter {
    private static final String TAG = "BaseMonitorService";
    /**
     * With one core thread and a maximum of one, tasks run one at a time in order, and the
     * 30-second keep-alive never applies. The field is static, so every instance shares this
     * thread.
     */
    static Executor executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Context context;
    private final int appId;
    private final String unionId;
    /**
     * Its monitor guards both this list and scheduled.
     */
    private final List<String> pending = new ArrayList<>();
    /**
     * True from the moment a drain task is queued until that task copies pending; it keeps each
     * batch to one task.
     */
    private boolean scheduled;

    public BaseMonitorService(Context context, int appId, String unionId) {
        // Keeps the application context, which outlives whatever context was passed in.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.unionId = unionId;
    }

    /**
     * The command of a URL is the URL without its query.
     */
    @Override
    public String getCommand(String url) {
        if (url == null) {
            return "";
        }
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    @Override
    public void pv3(long time, String command, int type, int index, int value, int state, int subType, int count, String tag) {
        // Delegates with a null id and extra set to 0.
        pv4(time, command, type, index, value, state, subType, count, tag, null, 0);
    }

    @Override
    public void pv3(long time, String command, int type, int index, int value, int state, int subType, int count, String tag, int extra) {
        pv4(time, command, type, index, value, state, subType, count, tag, null, extra);
    }

    @Override
    public void pv4(long time, String command, int type, int index, int value, int state, int subType, int count, String tag, String id) {
        pv4(time, command, type, index, value, state, subType, count, tag, id, 0);
    }

    /**
     * A time of 0 means now.
     */
    @Override
    public void pv4(long time, String command, int type, int index, int value, int state, int subType, int count, String tag, String id, int extra) {
        if (command == null) {
            return;
        }
        // Eleven tab-separated fields, with null tag and id as empty fields: time 5, command "c",
        // all ints 0 and both strings null give "5\tc\t0\t0\t0\t0\t0\t0\t\t\t0".
        String line = (time == 0 ? System.currentTimeMillis() : time) + "\t" + command + "\t" + type + "\t" + index
                + "\t" + value + "\t" + state + "\t" + subType + "\t" + count + "\t" + (tag == null ? "" : tag)
                + "\t" + (id == null ? "" : id) + "\t" + extra;
        MonitorLog.log("pv " + line);
        // Appending and checking the flag happen under one lock. A line added while a task is
        // queued is taken by that task; a line added after the task has copied the list queues a
        // new task.
        synchronized (pending) {
            pending.add(line);
            if (scheduled) {
                return;
            }
            scheduled = true;
        }
        // Queued outside the lock, so other reporters are not blocked during the hand-off.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<String> batch;
                synchronized (pending) {
                    // Copies and clears under the lock, then sends outside it, so network I/O
                    // never holds up new reports.
                    batch = new ArrayList<>(pending);
                    pending.clear();
                    scheduled = false;
                }
                send(batch);
            }
        });
    }

    private void send(List<String> batch) {
        StringBuilder content = new StringBuilder();
        for (String line : batch) {
            content.append(line).append('\n');
        }
        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            // Parameters are appended directly to the base from ServiceUrls. Free-text values are
            // URL-encoded; model and os pass through String.valueOf, so a null becomes "null".
            URL url = new URL(ServiceUrls.commandBatchUrl() + "v=3&p=" + appId
                    + "&unionId=" + URLEncoder.encode(unionId == null ? "" : unionId, "UTF-8")
                    + "&version=" + URLEncoder.encode(MonitorUtils.getVersionName(context), "UTF-8")
                    + "&platform=" + new PlatformInfo(context).getPlatform()
                    + "&model=" + URLEncoder.encode(String.valueOf(MonitorUtils.getDeviceModel()), "UTF-8")
                    + "&os=" + URLEncoder.encode(String.valueOf(MonitorUtils.getOsVersion()), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("Content-Type", "application/octet-stream");
            // Declares the body gzip-compressed, which matches the MonitorUtils.gzipCompress
            // output written below.
            connection.addRequestProperty("Content-Encoding", "gzip");
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            os = connection.getOutputStream();
            os.write(MonitorUtils.gzipCompress(content.toString().getBytes("UTF-8")));
            is = connection.getInputStream();
            // The body is never read; opening the input stream completes the exchange, and a 4xx
            // or 5xx status makes it throw into the catch.
            if (MonitorDebugConfig.DEBUG) {
                Log.d(TAG, "command batch sent: " + connection.getResponseCode());
            }
        } catch (Exception e) {
            // The batch has already left pending, so a failed send loses it; there is no retry.
            if (MonitorDebugConfig.DEBUG) {
                Log.e(TAG, "Failed to send command batch " + e);
            }
        } finally {
            // Each close has its own try, so one failure cannot skip the other close or the
            // disconnect.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
