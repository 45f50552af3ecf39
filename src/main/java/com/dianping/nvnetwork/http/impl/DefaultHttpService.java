/*
 * Runs an NVRequest synchronously inside Observable.fromCallable, so the work happens on whichever
 * thread subscribes. perform opens the connection and applies TLS overrides, timeout, method and
 * headers. It then streams the body, collects the status, the first value of each header and the
 * body, unzipping gzip. The connection is always disconnected in finally.
 */
package com.dianping.nvnetwork.http.impl;

import com.dianping.nvnetwork.NVGlobal;
import com.dianping.nvnetwork.NVRequest;
import com.dianping.nvnetwork.NVResponse;
import com.dianping.nvnetwork.http.HttpBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import rx.Observable;

/**
 * Plain HTTP straight to the request url's host, with HttpURLConnection.
 */
public class DefaultHttpService implements HttpBase {

    @Override
    public Observable<NVResponse> execute(final NVRequest request) {
        // fromCallable waits until subscription and turns a thrown exception into onError.
        return Observable.fromCallable(new Callable<NVResponse>() {
            @Override
            public NVResponse call() throws Exception {
                return perform(request);
            }
        });
    }

    static NVResponse perform(NVRequest request) throws IOException {
        URL url = new URL(request.url);
        // Goes through the request's proxy when one is set.
        HttpURLConnection conn = (HttpURLConnection) (request.proxy == null ? url.openConnection() : url.openConnection(request.proxy));
        try {
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) conn;
                if (request.sslSocketFactory != null) {
                    https.setSSLSocketFactory(request.sslSocketFactory);
                }
                if (request.hostnameVerifier != null) {
                    https.setHostnameVerifier(request.hostnameVerifier);
                }
            }
            // One value serves for both connect and read; 0 or a negative value falls back to
            // NVGlobal's default.
            int timeout = request.connectTimeout > 0 ? request.connectTimeout : NVGlobal.getDefaultTimeout();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setInstanceFollowRedirects(request.followRedirects);
            // A null method defaults to GET.
            conn.setRequestMethod(request.method == null ? "GET" : request.method);
            // Headers must be set before getOutputStream connects, because HttpURLConnection
            // rejects new request properties after that.
            if (request.headers != null) {
                for (Map.Entry<String, String> e : request.headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (request.compressed) {
                // Set after the caller's headers, so it replaces any Accept-Encoding taken from
                // request.headers.
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (request.body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                copy(request.body, out);
                out.close();
            }
            NVResponse.ResponseBuilder builder = new NVResponse.ResponseBuilder();
            // getResponseCode sends the request if it has not gone out yet, and returns -1 when
            // the reply is not valid HTTP.
            builder.statusCode = conn.getResponseCode();
            builder.message = conn.getResponseMessage();
            builder.headers = new HashMap<String, String>();
            // The status line comes back under a null key and is skipped; a header with several
            // values keeps only the first.
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null && !e.getValue().isEmpty()) {
                    builder.headers.put(e.getKey(), e.getValue().get(0));
                }
            }
            // 4xx and 5xx bodies come from getErrorStream, because getInputStream throws for them;
            // a null error stream leaves body null.
            InputStream in = builder.statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                // Decompresses whenever the server reports gzip, whether or not compressed was
                // requested.
                if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                copy(in, bytes);
                in.close();
                builder.body = bytes.toByteArray();
            }
            // Only 2xx counts as success: 204 is a success, but a 304 is returned with success
            // false.
            builder.success = builder.statusCode / 100 == 2;
            return builder.build();
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        // Stops when read returns -1 at end of stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
