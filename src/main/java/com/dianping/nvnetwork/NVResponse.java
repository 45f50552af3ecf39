/*
 * Carries one response's result, copied from a ResponseBuilder into its fields. Body, type,
 * headers, status, message, success and payload stay public and writable after construction, while
 * the timestamp, cache flag, raw data, error and error code are private.
 */
package com.dianping.nvnetwork;

import java.util.HashMap;

public final class NVResponse {
    public byte[] body;
    public int type;
    public HashMap<String, String> headers;
    /**
     * 响应时间戳
     */
    private long timestamp;
    
    private boolean fromCache;

    /**
     * <code>true</code>: 请求成功<br>
     * <code>false</code>: 请求失败<br>
     */
    public boolean success;

    public Object payload;

    /**
     * error code
     */
    private int errorCode;

    private Object error;

    private byte[] rawData;

    /**
     * The constructor always replaces this 2 with the builder's priority, which is 0 unless code
     * in this package sets it.
     */
    public int priority = 2;

    public int statusCode;

    public String message;

    /**
     * The package-private fields (timestamp, fromCache, rawData, priority) can be set only from
     * within this package.
     */
    public static final class ResponseBuilder {
        public byte[] body;
        public int type;
        public HashMap<String, String> headers;

        /**
         * @see NVResponse#timestamp
         */
        long timestamp;
        boolean fromCache;
        byte[] rawData;
        public boolean success;
        public Object payload;
        public int errorCode;
        public Object error;
        int priority;
        public int statusCode;
        public String message;

        /**
         * 完成ResponseBuilder构造Response
         *
         * @return Response
         */
        public final NVResponse build() {
            return new NVResponse(this);
        }
    }

    /**
     * Copies references, so the body array, raw data and headers map remain shared with the
     * builder after construction.
     */
    public NVResponse(ResponseBuilder builder) {
        body = builder.body;
        type = builder.type;
        headers = builder.headers;
        fromCache = builder.fromCache;
        timestamp = builder.timestamp;
        rawData = builder.rawData;
        success = builder.success;
        payload = builder.payload;
        error = builder.error;
        errorCode = builder.errorCode;
        priority = builder.priority;
        statusCode = builder.statusCode;
        message = builder.message;
    }
}
