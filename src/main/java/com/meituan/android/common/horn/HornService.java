/*
 * Retrofit interface with two calls: a config fetch and a gzip-encoded log upload that returns a
 * ReportResponse.
 */
package com.meituan.android.common.horn;

import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.RequestBody;
import com.sankuai.meituan.retrofit2.ResponseBody;
import com.sankuai.meituan.retrofit2.http.Body;
import com.sankuai.meituan.retrofit2.http.GET;
import com.sankuai.meituan.retrofit2.http.HeaderMap;
import com.sankuai.meituan.retrofit2.http.Headers;
import com.sankuai.meituan.retrofit2.http.POST;
import com.sankuai.meituan.retrofit2.http.QueryMap;

import java.util.Map;

interface HornService {

    /**
     * This path is resolved against the client's base URL; the identity encoding asks for an
     * uncompressed response.
     */
    @GET("horn")
    @Headers("Accept-Encoding:identity")
    Call<ResponseBody> loadBabelConfig(@QueryMap Map<String, Object> params, @HeaderMap Map<String, String> headers);

    /**
     * An absolute URL, so this call ignores the base URL.
     */
    @POST("http://report.example/fe_perf")
    @Headers("Content-Encoding:gzip")
    Call<HornFetcher.ReportResponse> postLogData(@Body RequestBody requestBody);
}
