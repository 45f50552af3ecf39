/*
 * Retrofit declaration of the log upload: one POST to kitefly/log. The caller must gzip the body
 * itself, because the header only declares the encoding, and the reply is parsed into
 * ReportResponse.
 */
package com.meituan.android.common.kitefly;

import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.RequestBody;
import com.sankuai.meituan.retrofit2.http.Body;
import com.sankuai.meituan.retrofit2.http.Headers;
import com.sankuai.meituan.retrofit2.http.POST;

interface LogUploadService {

    /**
     * The body is the gzip'd JSON batch.
     */
    @POST("kitefly/log")
    @Headers("Content-Encoding:gzip")
    Call<ReportResponse> postLogData(@Body RequestBody requestBody);
}
