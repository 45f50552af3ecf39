/*
 * Builds JSON log records and uploads error records on one shared background thread. buildLogJson
 * makes the record. uploadLog wraps it in a one-element JSON array and POSTs it. Any failure,
 * whether an exception or a non-2xx status, reaches the optional LogFailCallback on that worker
 * thread. Uploads run one at a time, in the order they were queued.
 */
package com.dianping.codelog.Utils;

import android.app.Application;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogUtils {
    private static final String uploadUrl = "http://logupload.example/broker-service/codelog";
    /**
     * A single worker thread, so uploads never overlap and go out in call order; nothing in this
     * class shuts it down.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Returns null instead of throwing if a put fails; the keys are fixed literals, and callers
     * must still allow for a null result.
     */
    public static JSONObject buildLogJson(String level, long time, String category, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("level", level);
            json.put("time", time);
            json.put("category", category);
            json.put("msg", msg);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Adds a throwable flag to the four-field record; a null from the other overload is passed
     * through unchanged.
     */
    public static JSONObject buildLogJson(String level, long time, String category, String msg, boolean isThrowable) {
        JSONObject json = buildLogJson(level, time, category, msg);
        if (json != null) {
            try {
                json.put("throwable", isThrowable);
            } catch (JSONException e) {
                return null;
            }
        }
        return json;
    }

    public static String formatMessage(String msg) {
        // Maps null to an empty string; any other message is returned unchanged.
        return msg == null ? "" : msg;
    }

    /**
     * The part of the process name after ':' ("push" in "com.app:push"); empty in the main process.
     */
    public static String getContextSuffix() {
        // Application.getProcessName needs Android API level 28 or higher.
        String name = Application.getProcessName();
        // A null name or one without ':' gives -1, and so an empty suffix; "a:b:c" splits at the
        // first colon and yields "b:c".
        int colon = name == null ? -1 : name.indexOf(':');
        return colon < 0 ? "" : name.substring(colon + 1);
    }

    /**
     * POSTs an error line to the log upload server as a JSON array; other lines are not uploaded.
     */
    public static void uploadLog(boolean isError, final JSONObject json, final LogFailCallback callback) {
        // Non-error records and null JSON are dropped without calling the callback.
        if (!isError || json == null) {
            return;
        }
        // Returns at once; the request and any callback run later on the single executor thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                boolean sent = false;
                try {
                    connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.addRequestProperty("Content-Type", "application/json");
                    OutputStream os = connection.getOutputStream();
                    // The body is the record inside a one-element JSON array, encoded as UTF-8.
                    os.write(new JSONArray().put(json).toString().getBytes("UTF-8"));
                    os.close();
                    // Reading the response completes the exchange; for a 4xx or 5xx status
                    // getInputStream throws, so control jumps to the catch and sent stays false.
                    InputStream is = connection.getInputStream();
                    is.close();
                    // Only 2xx counts as sent: 204 / 100 == 2, while 302 / 100 == 3.
                    sent = connection.getResponseCode() / 100 == 2;
                } catch (Exception e) {
                    DebugLog.log("LogUtils", "upload fail " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Runs after disconnect; every failure path arrives here with sent false and fires
                // the callback exactly once.
                if (!sent && callback != null) {
                    callback.onFail();
                }
            }
        });
    }
}
