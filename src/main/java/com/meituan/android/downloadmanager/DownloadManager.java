/*
 * getInstance makes one manager holding the application context and a Retrofit download service.
 * Each DownloadTask runs on a worker and names a temp file after the URL's md5. It reads the saved
 * total from a state file, then reports an already finished file, resumes with a Range request or
 * starts over. The body is streamed to the temp file with throttled progress posts, and a length
 * check decides success. Every result is posted to mainHandler, and the task removes itself from
 * downloadTasks when done.
 */
package com.meituan.android.downloadmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.meituan.android.downloadmanager.callback.DownloadCallback;
import com.meituan.android.downloadmanager.model.DownloadInfo;
import com.meituan.android.downloadmanager.retrofit.DownloadService;
import com.meituan.android.downloadmanager.retrofit.RetrofitClient;
import com.meituan.android.downloadmanager.util.DownloadUtils;
import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.meituan.retrofit2.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files by URL on ExecutorManager's pool. A partial file and a state file holding the
 * expected length stay behind when a download stops, and the next task for that URL resumes with
 * a Range request. Results reach the callback on the main thread.
 */
public final class DownloadManager {

    private static volatile DownloadManager instance;

    /**
     * Running tasks keyed by URL; a finished task removes itself.
     */
    public final Map<String, DownloadTask> downloadTasks = new ConcurrentHashMap<>();
    public final Map<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    public String statsTag;

    /**
     * The application context, so the singleton keeps no Activity alive.
     */
    final Context context;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DownloadService service;

    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
        service = RetrofitClient.getInstance(null).retrofit.create(DownloadService.class);
    }

    /**
     * The context is used only by the first call; later calls ignore it.
     */
    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context);
                }
            }
        }
        return instance;
    }

    public final class DownloadTask implements Runnable {
        final DownloadInfo info;
        final DownloadCallback callback;
        volatile Call<ResponseBody> call;
        /**
         * Written by cancel on the caller's thread and read by the worker between steps, hence
         * volatile.
         */
        volatile boolean cancelled;
        String file;

        public DownloadTask(DownloadInfo info, DownloadCallback callback) {
            this.info = info;
            this.callback = callback;
        }

        /**
         * Stops the task; no result is reported after this, and the partial file is kept.
         */
        public static void cancel(DownloadTask task) {
            // The flag is set before anything else so the worker's read loop and error handlers
            // see it at once.
            task.cancelled = true;
            ExecutorManager.getInstance().execute(new CancelTask(task));
        }

        @Override
        public void run() {
            ReportTask reporter = new ReportTask(this);
            info.state = 2;
            String dir = !TextUtils.isEmpty(info.destDir) ? info.destDir : DownloadUtils.getDownloadDir(context);
            String statePath = DownloadUtils.getStateFilePath(context, info.url);
            // With no directory or state path there is nowhere to write, so the run fails with
            // state 4 before any request.
            if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(statePath)) {
                info.state = 4;
                mainHandler.post(new ReportCallbackTask(this, callback));
                return;
            }
            new File(dir).mkdirs();
            // The same URL always maps to the same temp file, which is what lets a later task find
            // and resume the partial data.
            File tmp = new File(dir, DownloadUtils.md5(info.url) + ".tmp");
            File stateFile = new File(statePath);
            file = tmp.getAbsolutePath();
            long offset = 0;
            long savedLength = -1;
            String saved = DownloadUtils.readFirstLine(stateFile);
            if (saved != null && tmp.exists()) {
                try {
                    savedLength = Long.parseLong(saved.trim());
                    offset = tmp.length();
                } catch (NumberFormatException ignored) {
                }
            }
            // Example: state file "1000" and a 1000-byte temp file mean all the bytes are there,
            // so no request is made.
            if (savedLength > 0 && offset == savedLength) {
                // finished before, only not reported
                info.state = 5;
                stateFile.delete();
                mainHandler.post(new ReportDataTask(reporter));
                downloadTasks.remove(info.url);
                return;
            }
            // A partial file larger than the saved total is discarded by starting from 0. So is
            // any partial file when no total was saved (-1) or when the saved number was
            // unreadable.
            if (offset > savedLength) {
                offset = 0;
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                // Example: 400 bytes on disk send "bytes=400-"; with offset 0 the header value is
                // null.
                call = service.download(info.url, offset > 0 ? "bytes=" + offset + "-" : null);
                // If cancel came before the call existed, stop here; the finally block still marks
                // state 3 and removes the task.
                if (cancelled) {
                    return;
                }
                Response<ResponseBody> response = call.execute();
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new java.io.IOException("HTTP " + response.code() + " for " + info.url);
                }
                // Only a 206 reply continues the file; a 200 reply to a Range request carries the
                // whole body, so the data is rewritten from byte 0.
                boolean resumed = offset > 0 && response.code() == 206;
                if (!resumed) {
                    offset = 0;
                }
                // Example: offset 400 and a 600-byte body give 1000; an unknown length stores -1,
                // which makes the next run start any partial file over.
                long total = body.contentLength() < 0 ? -1 : body.contentLength() + offset;
                // The total is saved before any byte is written, so a run stopped midway can still
                // resume.
                FileWriter writer = new FileWriter(stateFile);
                writer.write(String.valueOf(total));
                writer.close();
                mainHandler.post(new ReportLengthTask(reporter, total));

                in = body.source();
                // Appends when resuming; otherwise the old temp file is truncated.
                out = new FileOutputStream(tmp, resumed);
                byte[] buffer = new byte[8192];
                long written = offset;
                long lastReport = 0;
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    long now = System.currentTimeMillis();
                    // Progress is posted at most every 100 ms; lastReport starts at 0, so the
                    // first chunk always reports.
                    if (now - lastReport >= 100) {
                        lastReport = now;
                        mainHandler.post(new ReportProgressTask(this, written, total));
                    }
                }
                out.close();
                if (cancelled) {
                    return;
                }
                // A known total must match exactly; a short body becomes a failure and leaves the
                // state file and partial data for the next resume.
                if (total >= 0 && written != total) {
                    throw new java.io.IOException("short download: " + written + " of " + total);
                }
                info.state = 5;
                stateFile.delete();
                // A last progress post, since throttling may have skipped the final chunk.
                mainHandler.post(new ReportProgressTask(this, written, total));
                mainHandler.post(new ReportCompleteTask(this));
            } catch (SocketTimeoutException e) {
                if (!cancelled) {
                    info.state = 4;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread because cancel may arrive between
                            // posting and running.
                            if (callback != null && !cancelled) {
                                callback.onTimeout();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                if (!cancelled) {
                    info.state = 4;
                    mainHandler.post(new ReportResultTask(reporter, false));
                }
            } finally {
                if (cancelled) {
                    info.state = 3;
                }
                DownloadUtils.closeQuietly(in);
                DownloadUtils.closeQuietly(out);
                // Removes the entry only if it still maps to this task, so a newer task for the
                // same URL is kept.
                downloadTasks.remove(info.url, this);
            }
        }
    }
}
