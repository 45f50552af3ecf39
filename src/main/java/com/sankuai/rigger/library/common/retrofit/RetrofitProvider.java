package com.sankuai.rigger.library.common.retrofit;

import android.content.Context;

import com.sankuai.meituan.retrofit2.Retrofit;
import com.sankuai.meituan.retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

public final class RetrofitProvider {
    private static Retrofit retrofit;
    /**
     * System property that points the HiLink base URL elsewhere (tests and runs on this machine).
     */
    public static final String BASE_URL_PROPERTY = "rigger.hilink.baseUrl";

    public enum ServiceType {HI_LINK}

    private RetrofitProvider() {

    }

    /**
     * Each call builds a new Retrofit and overwrites the static field, so earlier callers keep
     * their own instance.
     */
    public synchronized static Retrofit buildRetrofit(Context context, RetrofitProvider.ServiceType type) {
        if (type == ServiceType.HI_LINK) {
            // HtmlConverterFactory is the only converter, so every response body is parsed as
            // HTML. The host is a fixed LAN address
            // unless BASE_URL_PROPERTY names another.
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty(BASE_URL_PROPERTY, "http://192.168.16.254/"))
                    .callFactory(RawCallFactoryProvider.getCallFactory(context))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(rx.schedulers.Schedulers.io()))
                    .addConverterFactory(HtmlConverterFactory.create())
                    .build();
        } else {
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty(BASE_URL_PROPERTY, "http://192.168.16.254/"))
                    .callFactory(RawCallFactoryProvider.getCallFactory(context))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(rx.schedulers.Schedulers.io()))
                    .addConverterFactory(HtmlConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
