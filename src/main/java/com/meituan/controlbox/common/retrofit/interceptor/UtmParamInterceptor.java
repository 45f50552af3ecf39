/*
 * Appends tracking, version, device, location and user query parameters to each request URL. Every
 * parameter except uuid is skipped when the URL already has a non-empty first value for it. Values
 * come from the global DeviceInfo and CommonState fields and from a RequestInfo holder given at
 * construction. The built URL is then parsed again and checked for __reqTraceID once more before
 * it replaces the URL of a copy of the request.
 */
package com.meituan.controlbox.common.retrofit.interceptor;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.meituan.controlbox.common.retrofit.RequestInfo;
import com.sankuai.rigger.library.common.CommonState;
import com.sankuai.rigger.library.common.DeviceInfo;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.UUID;

/**
 * URL添加utm相关及地理位置相关的参数
 */
public final class UtmParamInterceptor implements Interceptor {

    /**
     * Its cityId, msid, location, token and userId are read again on each call.
     */
    private final RequestInfo requestParams;

    /**
     * @param requestParams 地理位置相关的参数提供者
     */
    public UtmParamInterceptor(RequestInfo requestParams) {
        this.requestParams = requestParams;
    }

    @Override
    public final Response intercept(Chain chain) throws
            IOException {
        final Request originalRequest = chain.request();
        Request.Builder builder = originalRequest.newBuilder();

        // toASCIIString gives the percent-encoded form of the URI, and that form is what Uri.parse
        // receives.
        String requestUrl = originalRequest.uri().toASCIIString();

        Uri uri = Uri.parse(requestUrl);
        Uri.Builder uriBuilder = uri.buildUpon();

        // getQueryParameter returns the first value. A parameter that is present but empty, such
        // as "utm_source=", counts as missing, and a second utm_source is appended after it.
        if (TextUtils.isEmpty(uri.getQueryParameter("utm_source"))) {
            uriBuilder.appendQueryParameter("utm_source", DeviceInfo.channel);
        }
        if (TextUtils.isEmpty(uri.getQueryParameter("utm_medium"))) {
            uriBuilder.appendQueryParameter("utm_medium", "android");
        }
        if (TextUtils.isEmpty(uri.getQueryParameter("utm_term"))) {
            uriBuilder.appendQueryParameter("utm_term", String.valueOf(CommonState.versionCode));
        }
        if (TextUtils.isEmpty(uri.getQueryParameter("version_name"))) {
            uriBuilder.appendQueryParameter("version_name", CommonState.versionName);
        }
        if (TextUtils.isEmpty(uri.getQueryParameter("utm_content"))) {
            uriBuilder.appendQueryParameter("utm_content", DeviceInfo.deviceId);
        }
        if (TextUtils.isEmpty(uri.getQueryParameter("utm_campaign"))) {
            // When utm_campaign is missing, it is still added, with an empty value.
            uriBuilder.appendQueryParameter("utm_campaign", "");
        }

        // uuid is the one parameter skipped whenever its name appears at all, even with no value.
        // It is also skipped when CommonState.uuid is empty.
        if (!TextUtils.isEmpty(CommonState.uuid) && TextUtils.isEmpty(uri.getQueryParameter
                ("uuid")) && !uri.getQueryParameterNames().contains("uuid")) {
            uriBuilder.appendQueryParameter("uuid", CommonState.uuid);
        }

        // A zero or negative cityId leaves ci out entirely.
        if (requestParams.cityId > 0 && TextUtils.isEmpty(uri.getQueryParameter("ci"))) {//ci在之前已经添加过，就不再添加了
            uriBuilder.appendQueryParameter("ci", String.valueOf(requestParams.cityId));
        }

        // 添加msid
        if (TextUtils.isEmpty(uri.getQueryParameter("msid"))) {
            // Unlike token below, requestParams.msid itself is not checked before it is appended.
            uriBuilder.appendQueryParameter("msid", requestParams.msid);
        }

        // The location is read into a local once, so lat and lng come from the same object.
        final Location location = requestParams.location;
        if (location != null) {
            if (TextUtils.isEmpty(uri.getQueryParameter("lat"))) {
                uriBuilder.appendQueryParameter("lat", String.valueOf(location.getLatitude
                        ()));
            }

            if (TextUtils.isEmpty(uri.getQueryParameter("lng"))) {
                uriBuilder.appendQueryParameter("lng", String.valueOf(location.getLongitude
                        ()));
            }
        }

        String token = requestParams.token;
        if (!TextUtils.isEmpty(token) && TextUtils.isEmpty(uri.getQueryParameter("token"))) {
            uriBuilder.appendQueryParameter("token", token);
        }

        // A zero or negative userId leaves userid out.
        if (requestParams.userId > 0 && TextUtils.isEmpty(uri.getQueryParameter("userid"))) {
            uriBuilder.appendQueryParameter("userid", String.valueOf(requestParams.userId));
        }
        // A new random UUID is drawn per call. A URL that already carries a non-empty id keeps it.
        if (TextUtils.isEmpty(uri.getQueryParameter("__reqTraceID"))) {
            uriBuilder.appendQueryParameter("__reqTraceID", UUID.randomUUID().toString());
        }
        String urlStr = uriBuilder.toString();
        uri = Uri.parse(urlStr);
        uriBuilder = uri.buildUpon();
        // The second check runs on the re-parsed URL. Because getQueryParameter reads the first
        // value, an original empty "__reqTraceID=" keeps this check true, and one more id is
        // appended.
        if (TextUtils.isEmpty(uri.getQueryParameter("__reqTraceID"))) {
            uriBuilder.appendQueryParameter("__reqTraceID", UUID.randomUUID().toString());
        }
        urlStr = uriBuilder.toString();
        // builder was made from the original request, so method, headers and body carry over and
        // only the URL changes.
        return chain.proceed(builder.url(urlStr).build());
    }

}
