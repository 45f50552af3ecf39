/*
 * Turns each network log call into a JSON record and appends it to a per-day file on one
 * background thread. write captures the time and thread name on the caller's thread, so a record
 * shows when the call was made, not when it was written. logDir doubles as the initialized flag.
 */
package com.dianping.networklog;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's network log: one JSON line per call, gzipped, encrypted and framed in chunks of
 * {@link #flushThreshold} bytes by {@link EncryptedLogWriter}, appended to
 * files/networklog/&lt;yyyy-MM-dd&gt;. Nothing is kept before {@link #init}.
 */
public final class NetworkLogger {
    public static int flushThreshold = 16384;
    /**
     * A single thread keeps appends in call order and never runs two at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because init may run on one thread while write reads these fields on another.
     */
    private static volatile File logDir;
    private static volatile String key;
    private static NetworkTypeDetector networkTypeDetector;

    public static void init(Context context, String aesKey) {
        key = aesKey;
        networkTypeDetector = new NetworkTypeDetector(context.getApplicationContext());
        logDir = new File(context.getFilesDir(), "networklog");
    }

    /**
     * Same as write.
     */
    public static void log(String msg, int type) {
        write(msg, type);
    }

    public static void write(final String msg, final int type) {
        // Drops the message when not initialized, when it is null, or when LogSwitch is off; the
        // switch is checked at call time, not when the task runs.
        if (logDir == null || msg == null || !LogSwitch.isEnabled()) {
            return;
        }
        final long time = System.currentTimeMillis();
        // Read here because on the executor the current thread would always be the worker.
        final String thread = Thread.currentThread().getName();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                writeLine(msg, type, time, thread);
            }
        });
    }

    private static void writeLine(String msg, int type, long time, String thread) {
        OutputStream out = null;
        try {
            JSONObject line = new JSONObject();
            // Short keys: c the message, f the type, l epoch millis, n the thread name, net the
            // network type.
            line.put("c", msg);
            line.put("f", type);
            line.put("l", time);
            line.put("n", thread);
            line.put("net", networkTypeDetector.getNetworkType2());
            // Recreates the folder if it was deleted between writes.
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            // The day comes from the call time in the default time zone, so a call just before
            // midnight goes to that day's file even if written after midnight.
            File file = new File(logDir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time)));
            // Opens in append mode and closes after each record, so every line costs one file
            // open.
            out = new FileOutputStream(file, true);
            EncryptedLogWriter.getInstance(key).writeChunk(false, out, (line.toString() + "\n").getBytes("UTF-8"));
        } catch (IOException | JSONException e) {
            // A failure is only printed, and that record is lost.
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
