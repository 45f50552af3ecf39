/*
 * Makes sure each request URL carries a uuid query parameter. The value comes from the injected
 * UuidProvider, and only when the URL does not name uuid at all.
 */
package com.meituan.controlbox.common.retrofit.interceptor;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.meituan.controlbox.common.UuidProvider;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 确保每条请求的URL都带uuid参数
 */
public final class UuidInterceptor implements Interceptor {

    private final UuidProvider idProvider;

    @Inject
    public UuidInterceptor(UuidProvider idProvider) {
        this.idProvider = idProvider;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();

        // 收集URL中已有的查询参数名
        HttpUrl url = request.httpUrl();
        Set<String> names = url.queryParameterNames();
        // A URL whose query already names uuid, even as "uuid=" with no value, is passed on
        // unchanged.
        if (!names.contains("uuid") && TextUtils.isEmpty(request.httpUrl().queryParameter("uuid"))) {
            Request.Builder requestBuilder = request.newBuilder();
            HttpUrl.Builder urlBuilder = request.httpUrl().newBuilder();
            // The provider is asked for a value only for requests that lack the parameter.
            String uuid = idProvider.getUuid();
            // The name and value are encoded with the query encode set; a null uuid adds the name
            // alone, with no '='.
            urlBuilder.addQueryParameter("uuid", uuid);
            // Only the URL is replaced; newBuilder copies the rest of the request.
            return chain.proceed(requestBuilder.url(urlBuilder.build()).build());
        }

        return chain.proceed(request);

    }
}
