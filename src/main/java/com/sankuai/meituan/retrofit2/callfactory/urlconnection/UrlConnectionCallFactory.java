/*
 * Implements the raw transport on HttpURLConnection. get only wraps the request, and each execute
 * opens a fresh connection, copies the method, headers and body onto it, then captures status,
 * reason, headers, URL and a stream in anonymous RawResponse and ResponseBody objects. The
 * connection stays open after execute returns. It is released through the body's close, or at once
 * if an IOException escapes while sending or reading the status. Both timeouts are fixed per
 * factory and shared by every call it makes.
 */
package com.sankuai.meituan.retrofit2.callfactory.urlconnection;

import com.sankuai.meituan.retrofit2.Header;
import com.sankuai.meituan.retrofit2.Request;
import com.sankuai.meituan.retrofit2.RequestBody;
import com.sankuai.meituan.retrofit2.ResponseBody;
import com.sankuai.meituan.retrofit2.raw.RawCall;
import com.sankuai.meituan.retrofit2.raw.RawResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs requests over HttpURLConnection.
 */
public final class UrlConnectionCallFactory implements RawCall.Factory {
    /**
     * Both timeouts go straight to HttpURLConnection in milliseconds, where 0 means wait
     * indefinitely.
     */
    private final int connectTimeout;
    private final int readTimeout;

    private UrlConnectionCallFactory(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Timeouts of 10 s to connect and 10 s to read.
     */
    public static UrlConnectionCallFactory create() {
        return create(10000, 10000);
    }

    /**
     * Timeouts in milliseconds.
     */
    public static UrlConnectionCallFactory create(int connectTimeout, int readTimeout) {
        return new UrlConnectionCallFactory(connectTimeout, readTimeout);
    }

    @Override
    public RawCall get(final Request request) {
        // Nothing is opened until execute, and every execute opens a new connection, so one
        // RawCall can be run more than once.
        return new RawCall() {
            @Override
            public RawResponse execute() throws IOException {
                return UrlConnectionCallFactory.this.execute(request);
            }
        };
    }

    private RawResponse execute(final Request request) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod(request.method());
        for (Header header : request.headers()) {
            // addRequestProperty keeps repeated names, so two Accept headers both go out.
            connection.addRequestProperty(header.getName(), header.getValue());
        }
        RequestBody body = request.body();
        try {
            if (body != null) {
                // An explicit Content-Type header on the request wins over the body's own type.
                if (body.contentType() != null && request.header("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", body.contentType());
                }
                long length = body.contentLength();
                // A known length, even 0, sends a fixed Content-Length. A negative length, such as
                // -1, streams the body in 4096-byte chunks instead.
                if (length >= 0) {
                    connection.setFixedLengthStreamingMode(length);
                } else {
                    connection.setChunkedStreamingMode(4096);
                }
                // Must come before getOutputStream, which HttpURLConnection refuses while output
                // is off.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    body.writeTo(out);
                } finally {
                    out.close();
                }
            }
            // Blocks until the status line arrives, and sends a bodiless request at this point.
            final int code = connection.getResponseCode();
            final String reason = connection.getResponseMessage();
            final List<Header> headers = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key, so skipping it
                // leaves only named fields in headers.
                if (entry.getKey() == null) {
                    continue;
                }
                for (String value : entry.getValue()) {
                    headers.add(new Header(entry.getKey(), value));
                }
            }
            // For 400 and above, getInputStream throws, so the error stream is read instead.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream may return null, for example with no error body, so an empty stream
            // is used and source() is never null.
            final InputStream source = stream != null ? stream : new ByteArrayInputStream(new byte[0]);
            final ResponseBody responseBody = new ResponseBody() {
                @Override
                public String contentType() {
                    return connection.getContentType();
                }

                @Override
                public long contentLength() {
                    // This is -1 when the server sent no Content-Length.
                    return connection.getContentLengthLong();
                }

                @Override
                public InputStream source() {
                    return source;
                }

                @Override
                public void close() {
                    // For a response that was read, this close is the only place the connection is
                    // disconnected.
                    try {
                        source.close();
                    } catch (IOException ignored) {
                    }
                    connection.disconnect();
                }
            };
            // Taken from the connection, so after redirects it can differ from request.url().
            final String url = connection.getURL().toString();
            return new RawResponse() {
                @Override
                public String url() {
                    return url;
                }

                @Override
                public int code() {
                    return code;
                }

                @Override
                public String reason() {
                    return reason;
                }

                @Override
                public List<Header> headers() {
                    return headers;
                }

                @Override
                public ResponseBody body() {
                    return responseBody;
                }
            };
        } catch (IOException e) {
            // No response will own the connection after this failure, so it is freed before the
            // exception is rethrown. Failures in openConnection above happen outside this try.
            connection.disconnect();
            throw e;
        }
    }
}
