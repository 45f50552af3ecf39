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

        // 收集URL中已有的查询参数名（名值交替存放）
        HttpUrl url = request.url;
        Set<String> names;
        // Null when the URL has no query. Names and values alternate, so "?a=1&b" gives [a, 1, b,
        // null] and the even indices are the names.
        if (url.queryNamesAndValues == null) {
            names = Collections.emptySet();
        } else {
            Set<String> collected = new LinkedHashSet<String>();
            int size = url.queryNamesAndValues.size();
            for (int i = 0; i < size; i += 2) {
                collected.add(url.queryNamesAndValues.get(i));
            }
            names = Collections.unmodifiableSet(collected);
        }
        // A uuid name with an empty or missing value still counts as present, so nothing is added.
        if (!names.contains("uuid") && TextUtils.isEmpty(request.url.queryParameter("uuid"))) {
            Request.Builder requestBuilder = request.newBuilder();
            HttpUrl.Builder urlBuilder = request.url.newBuilder();
            String uuid = idProvider.getUuid();
            // The builder's list is null when the URL had no query.
            if (urlBuilder.encodedQueryNamesAndValues == null) {
                urlBuilder.encodedQueryNamesAndValues = new ArrayList<String>();
            }
            // The name and value are encoded with the query encode set, so spaces, quotes, '#',
            // '&' and '=' are escaped.
            urlBuilder.encodedQueryNamesAndValues.add(HttpUrl.canonicalize("uuid", " \"'<>#&=", false, true, true));
            // A null uuid adds the name alone, with no '='.
            urlBuilder.encodedQueryNamesAndValues.add(uuid != null ? HttpUrl.canonicalize(uuid, " \"'<>#&=", false, true, true) : null);
            return chain.proceed(requestBuilder.url(urlBuilder.build()).build());
        }

        return chain.proceed(request);

    }
}
