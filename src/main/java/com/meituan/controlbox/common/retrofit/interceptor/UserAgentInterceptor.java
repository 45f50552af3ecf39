/*
 * Puts the User-Agent string given at construction on each request, unless that string is blank.
 */
package com.meituan.controlbox.common.retrofit.interceptor;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public final class UserAgentInterceptor implements Interceptor {

    private String userAgent = null;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();

        // If the agent is blank, such as "  ", the request is passed on untouched.
        if (roboguice.util.Strings.toString(userAgent).trim().length() == 0) {
            return chain.proceed(request);
        }

        // header() replaces any User-Agent values already on the request instead of adding another
        // one.
        return chain.proceed(request.newBuilder().header("User-Agent", userAgent).build());
    }
}
