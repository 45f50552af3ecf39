/*
 * A lazily built singleton around the Retrofit service for the SDK's config endpoint. The private
 * constructor builds a single Retrofit with a URLConnection call factory and Gson conversion.
 * getConfig hands back an unexecuted Call.
 */
package com.meituan.android.common.performance.net;

import com.meituan.android.common.performance.common.Configuration;
import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.Retrofit;
import com.sankuai.meituan.retrofit2.callfactory.urlconnection.UrlConnectionCallFactory;
import com.sankuai.meituan.retrofit2.converter.gson.GsonConverterFactory;
import com.sankuai.meituan.retrofit2.http.GET;
import com.sankuai.meituan.retrofit2.http.QueryMap;

import java.util.Map;

/**
 * The config server of the performance SDK.
 */
public class ReportApiRetrofit {
    /**
     * Ends with a slash so that the relative path perf/config resolves under it.
     */
    private static final String BASE_URL = "http://perf.config.example/";
    /**
     * Volatile, so the double-checked getInstance never publishes a half-built instance.
     */
    private static volatile ReportApiRetrofit sInstance;
    private final ReportApiService mService;

    private ReportApiRetrofit() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .callFactory(UrlConnectionCallFactory.create(15000, 15000))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mService = retrofit.create(ReportApiService.class);
    }

    public static ReportApiRetrofit getInstance() {
        if (sInstance == null) {
            synchronized (ReportApiRetrofit.class) {
                if (sInstance == null) {
                    sInstance = new ReportApiRetrofit();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the Call without running it, leaving the caller to choose execute or enqueue; each
     * map entry becomes a query parameter.
     */
    public Call<Configuration.ConfigResult> getConfig(Map<String, String> queryMap) {
        return mService.getConfig(queryMap);
    }

    interface ReportApiService {
        @GET("perf/config")
        Call<Configuration.ConfigResult> getConfig(@QueryMap Map<String, String> queryMap);
    }
}
