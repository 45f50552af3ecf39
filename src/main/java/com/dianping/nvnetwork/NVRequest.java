/*
 * Holds one HTTP request's settings, copied field by field from a mutable RequestBuilder when
 * build is called. Most fields are public and stay writable after construction, while the id, tag,
 * extra, cache settings, priority and trace id are private. The builder supplies the defaults:
 * method GET, followRedirects true, priority 100 and cache policy DISABLED. A request whose
 * builder has no id takes a generated one from RequestIdGenerator.
 */
package com.dianping.nvnetwork;

import java.io.InputStream;
import java.net.Proxy;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public final class NVRequest {
    public String method;

    /**
     * 请求的标识符
     */
    private String requestId;

    /**
     * 请求的优先级
     */
    private int priority = 100;

    /**
     * 完整的Url。
     */
    public String url;

    /**
     * 指定服务器的地址
     */
    public String host;
    public InputStream body;
    public HashMap<String, String> headers;

    public int connectTimeout;

    /**
     * 缓存策略
     *
     * @see #useCache
     */
    private com.dianping.nvnetwork.cache.CacheRefreshPolicy cachePolicy;

    /**
     * 是否使用缓存
     *
     * @see #cachePolicy
     */
    @Deprecated
    private boolean useCache;

    public boolean compressed;

    public Proxy proxy;
    public boolean followRedirects;
    public HostnameVerifier hostnameVerifier;
    public SSLSocketFactory sslSocketFactory;

    /**
     * 请求的TAG
     */
    private String tag;

    /**
     * 请求的额外参数
     */
    private Object extra;

    /**
     * 请求跟踪ID
     */
    private String traceId;

    /**
     * Copies references, not contents: the headers map and body stream are shared with the
     * builder, so editing the builder's map after build also changes this request's headers.
     */
    public NVRequest(RequestBuilder builder) {

        // The id is taken from the builder's requestId field; when that is null a generated id is
        // used, so requestId is non-null after construction.
        this.requestId = builder.requestId;
        if (this.requestId == null) {
            this.requestId = RequestIdGenerator.nextId();
        }

        url = builder.url;
        host = builder.host;

        method = builder.method;
        headers = builder.headers;
        connectTimeout = builder.connectTimeout;
        body = builder.body;
        cachePolicy = builder.cachePolicy;
        useCache = builder.useCache;
        compressed = builder.compressed;

        proxy = builder.proxy;
        followRedirects = builder.followRedirects;
        hostnameVerifier = builder.hostnameVerifier;
        sslSocketFactory = builder.sslSocketFactory;
        tag = builder.tag;
        extra = builder.extra;
        priority = builder.priority;
        traceId = builder.traceId;
    }

    /**
     * 获取请求的id
     *
     * @return 请求的id
     */
    public final String getRequestId() {
        if (this.requestId == null) {
            this.requestId = RequestIdGenerator.nextId();
        }
        return requestId;
    }

    /**
     * Creates the map when the request has none; a repeated key replaces its earlier value. If the
     * map came from the builder, the new header also shows up there.
     */
    public final void putHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put(key, value);
    }

    /**
     * Fields without the public modifier are package-private, so code outside this package can set
     * only method, url, body, headers, connectTimeout, compressed and followRedirects.
     */
    public static final class RequestBuilder {
        public String method = "GET";

        /**
         * @see NVRequest#cachePolicy
         */
        com.dianping.nvnetwork.cache.CacheRefreshPolicy cachePolicy = com.dianping.nvnetwork.cache.CacheRefreshPolicy.DISABLED;
        /**
         * @see NVRequest#useCache
         */
        boolean useCache;

        public String url;

        /**
         * Left null unless set from inside the package, in which case the built request generates
         * its own id.
         */
        String requestId;

        String host;

        public InputStream body;

        public HashMap<String, String> headers;

        public int connectTimeout;

        public boolean compressed;

        Proxy proxy;

        public boolean followRedirects = true;

        /**
         * @see NVRequest#hostnameVerifier
         */
        HostnameVerifier hostnameVerifier;

        SSLSocketFactory sslSocketFactory;

        String tag;
        Object extra;
        int priority = 100;

        String traceId;

        /**
         * 完成RequestBuilder构造Request
         *
         * @return Request
         */
        public final NVRequest build() {
            // Each call makes a new request, so one builder can yield several requests that share
            // its header map and body stream; with a null requestId each receives a different
            // generated id.
            return new NVRequest(this);
        }
    }
}
