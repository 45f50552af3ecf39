/*
 * Holds an immutable HTTP request: URL, method, headers, body, a cache origin and two flags for
 * auto-downgrade and gzip. The package-private constructor rejects a null URL or method and
 * freezes a copy of the header list, so later changes to the caller's list do not reach the
 * request. Request.Builder collects the same values and build() passes them through that
 * constructor. newBuilder() seeds a builder from an existing request, so a changed copy can be
 * made without touching the original.
 */
package com.sankuai.meituan.retrofit2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Request {
    private final String url;

    private final String method;

    private final List<Header> headers;

    private final RequestBody body;

    /**
     * Whether the request may be automatically downgraded.
     */
    private final boolean isAutoDowngrade;
    /**
     * Whether gzip compression is enabled for this request.
     */
    private final boolean openGzip;

    private final CacheOrigin origin;

    @Deprecated
    public Request(String url, String method, List<Header> headers, RequestBody body) {
        // Kept for callers outside the package: both flags are false and the origin is a fresh
        // default CacheOrigin.
        this(url, method, headers, body, false, false, new CacheOrigin.Builder().build());
    }

    Request(String url, String method, List<Header> headers, RequestBody body, boolean downgrade, boolean gzip, CacheOrigin cacheOrigin) {
        if (url == null) {
            throw new NullPointerException("URL must not be null.");
        }
        if (method == null) {
            throw new NullPointerException("Method must not be null.");
        }
        this.url = url;
        this.method = method;
        // A null list becomes the empty list, so headers() never returns null; the stored list is
        // unmodifiable either way.
        if (headers == null) {
            this.headers = Collections.emptyList();
        } else {
            this.headers = Collections.unmodifiableList(new ArrayList<Header>(headers));
        }
        this.body = body;
        this.isAutoDowngrade = downgrade;
        // The origin is stored as given and is null when a Builder never set one, since Builder()
        // leaves it unset.
        this.origin = cacheOrigin;
        this.openGzip = gzip;
    }

    public final Builder newBuilder() {
        return new Builder(this);
    }

    public final String url() {
        return url;
    }

    public final String method() {
        return method;
    }

    public final List<Header> headers() {
        return headers;
    }

    final boolean isAutoDowngrade() {
        return isAutoDowngrade;
    }

    final boolean isOpenGzip() {
        return openGzip;
    }

    public final CacheOrigin origin() {
        return origin;
    }

    /**
     * Returns the value of the first header with the specified name, or null if there is none.
     */
    public final String header(String name) {
        if (name == null) {
            return null;
        }
        if (headers == null) {
            return null;
        }
        if (headers.isEmpty()) {
            return null;
        }
        // Names match ignoring case and the first match wins, so with headers Accept: a and
        // accept: b, header("ACCEPT") returns a.
        for (Header header : headers) {
            if (name.equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }
        return null;
    }

    public final RequestBody body() {
        return body;
    }

    /**
     * Builder has no setter for the method or the two flags: a fresh builder uses GET with both
     * flags false, and one from newBuilder() keeps the request's values.
     */
    public static final class Builder {
        private String url;
        private String method;
        private Headers.Builder headersBuilder;
        private RequestBody body;
        private CacheOrigin origin;
        private boolean isAutoDowngrade;
        private boolean openGzip;

        public Builder() {
            method = "GET";
            headersBuilder = new Headers.Builder();
        }

        /**
         * Copies every field and rebuilds the headers into a new Headers.Builder, so header edits
         * here do not touch the source request.
         */
        Builder(Request request) {
            url = request.url;
            method = request.method;
            body = request.body;
            headersBuilder = Headers.of(request.headers).newBuilder();
            isAutoDowngrade = request.isAutoDowngrade;
            openGzip = request.openGzip;
            origin = request.origin;
        }

        public final Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Sets the header with the specified name to the specified value.
         */
        public final Builder header(String name, String value) {
            headersBuilder.set(name, value);
            return this;
        }

        /**
         * Replaces all headers on this builder with the specified ones.
         */
        public final Builder headers(List<Header> headers) {
            // Replaces rather than merges: headers set or added before this call are dropped.
            headersBuilder = Headers.of(headers).newBuilder();
            return this;
        }

        public final Builder addHeader(String name, String value) {
            headersBuilder.add(name, value);
            return this;
        }

        /**
         * Remove all headers on this builder with the specified name.
         */
        public final Builder removeHeader(String name) {
            headersBuilder.removeAll(name);
            return this;
        }

        public final Builder body(RequestBody requestBody) {
            body = requestBody;
            return this;
        }

        public final Builder origin(CacheOrigin cacheOrigin) {
            this.origin = cacheOrigin;
            return this;
        }

        /**
         * A null url fails here with NullPointerException from the Request constructor, not
         * earlier in url().
         */
        public final Request build() {
            return new Request(url, method, headersBuilder.build().get(), body, isAutoDowngrade, openGzip,origin);
        }

    }


}
