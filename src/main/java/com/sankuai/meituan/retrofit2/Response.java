/*
 * Wraps the outcome of an HTTP call as either a converted body or an unconverted error body, with
 * the URL, status code, reason and headers taken from a RawResponse. The two factories keep these
 * apart: success() requires a code that Utils.isSuccessfulHttp accepts and leaves errorBody null,
 * while error() requires a code it rejects and leaves body null.
 */
package com.sankuai.meituan.retrofit2;

import com.sankuai.meituan.retrofit2.raw.RawResponse;

import java.util.List;

public final class Response<T> {
    private final String url;
    private final int code;
    private final String reason;
    private final T body;
    private final ResponseBody errorBody;
    private final List<Header> headers;

    Response(String url, int code, String reason, List<Header> headers, T body, ResponseBody errorBody) {
        this.url = url;
        this.code = code;
        this.reason = reason;
        this.body = body;
        this.errorBody = errorBody;
        this.headers = headers;
    }

    public final String url() {
        return url;
    }

    public final int code() {
        return code;
    }

    /**
     * Returns the reason phrase taken from the raw response.
     */
    public final String message() {
        return reason;
    }

    public final List<Header> headers() {
        return headers;
    }

    public final T body() {
        return body;
    }

    /**
     * Uses the same test as the factories, so it is true for responses made by success() and false
     * for those made by error().
     */
    public final boolean isSuccessful() {
        return Utils.isSuccessfulHttp(code);
    }

    public final ResponseBody errorBody() {
        return errorBody;
    }

    public static <T> Response<T> success(T body, RawResponse rawResponse) {
        if (rawResponse == null) {
            throw new NullPointerException("rawResponse == null");
        }
        if (!Utils.isSuccessfulHttp(rawResponse.code())) {
            throw new IllegalArgumentException("rawResponse must be successful response");
        }
        // The headers list is passed on as the raw response returns it; body may be null even
        // though the code counts as successful.
        return new Response<>(rawResponse.url(), rawResponse.code(), rawResponse.reason(), rawResponse.headers(), body, null);
    }

    static <T> Response<T> error(ResponseBody errorBody, RawResponse rawResponse) {
        if (errorBody == null) {
            throw new NullPointerException("body == null");
        }
        if (rawResponse == null) {
            throw new NullPointerException("rawResponse == null");
        }
        if (Utils.isSuccessfulHttp(rawResponse.code())) {
            throw new IllegalArgumentException("rawResponse should not be successful response");
        }
        return new Response<>(rawResponse.url(), rawResponse.code(), rawResponse.reason(), rawResponse.headers(), null, errorBody);
    }
}
