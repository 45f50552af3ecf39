/*
 * Moves plain requests for one fixed host to HTTPS by rewriting the URL scheme before passing them
 * on; every other request goes through unchanged.
 */
package com.meituan.controlbox.common.retrofit.interceptor;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public final class HttpsRedirectInterceptor implements Interceptor {
    @Override
    public Response intercept(final Chain chain) throws IOException {
        final Request original = chain.request();

        if ("api.service.example".equals(original.url().getHost()) && !"https".equals(original.uri().getScheme())) {
            String https = chain.request().httpUrl().toString().replaceFirst("http", "https");
            return chain.proceed(original.newBuilder().url(https).build());
        }

        return chain.proceed(original);
    }
}
