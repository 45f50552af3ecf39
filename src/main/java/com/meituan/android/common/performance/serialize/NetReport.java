/*
 * Both public methods go through one private post. It opens an HttpURLConnection, writes a UTF-8
 * body of fixed length, reads the status and drains the response. Any Throwable, from a bad URL to
 * a timeout, becomes -1. When the server answers, its status is returned as is, 4xx and 5xx
 * included.
 */
package com.meituan.android.common.performance.serialize;

import com.meituan.android.common.performance.utils.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP POSTs to the collectors; callers run them on the report thread.
 */
public class NetReport {
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 15 * 1000;

    /**
     * Posts a JSON body; returns the HTTP status, or -1 when the request failed.
     */
    public static int report(String url, String json) {
        return post(url, "application/json; charset=utf-8", json);
    }

    /**
     * Posts a form body and tells the callback the HTTP status (-1 when the request failed).
     */
    public static void crashReport(String url, String form, NetCallback callback) {
        int status = post(url, "application/x-www-form-urlencoded; charset=utf-8", form);
        if (callback != null) {
            callback.onLoadFinish(status);
        }
    }

    private static int post(String url, String contentType, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // Encoding first gives the exact byte count, so the body can be sent in fixed-length
            // streaming mode with a known Content-Length.
            byte[] bytes = body.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            int status = connection.getResponseCode();
            // For status 400 and above getInputStream throws, so the error stream is read instead;
            // it may be null, hence the check.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                while (in.read(buffer) != -1) {
                    // drain, so the connection can be reused
                }
                in.close();
            }
            LogUtil.d("PerformanceManager", "report " + url + " : " + status);
            return status;
        } catch (Throwable e) {
            LogUtil.e("PerformanceManager", "NetReport - post : " + e.getMessage(), e);
            return -1;
        } finally {
            if (connection != null) {
                // Runs after success and after failure; a null body makes getBytes throw, which
                // also ends in -1.
                connection.disconnect();
            }
        }
    }
}
