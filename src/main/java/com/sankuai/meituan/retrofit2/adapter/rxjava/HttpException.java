/*
 * Turns a failed response into an unchecked exception that keeps only its status code, not the
 * response itself.
 */
package com.sankuai.meituan.retrofit2.adapter.rxjava;

import com.sankuai.meituan.retrofit2.Response;

/**
 * The error an Observable of a body gives for a non-2xx response.
 */
public final class HttpException extends RuntimeException {
    private final int code;

    public HttpException(Response<?> response) {
        // For code 404 and message Not Found, this reads HTTP 404 Not Found.
        super("HTTP " + response.code() + " " + response.message());
        this.code = response.code();
    }

    public int code() {
        return code;
    }
}
