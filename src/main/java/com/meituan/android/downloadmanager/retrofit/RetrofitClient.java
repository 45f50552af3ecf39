/*
 * Holds one process-wide Retrofit built on a fixed base URL and the download converter factory.
 * getInstance creates it on the first call using double-checked locking and returns that same
 * instance from then on.
 */
package com.meituan.android.downloadmanager.retrofit;

import com.sankuai.meituan.retrofit2.Retrofit;
import com.sankuai.meituan.retrofit2.callfactory.urlconnection.UrlConnectionCallFactory;
import com.sankuai.meituan.retrofit2.raw.RawCall;

public class RetrofitClient {

    private static final String DEFAULT_END_POINT = "http://api.example/";

    /**
     * volatile lets the unsynchronized first check in getInstance see a fully constructed
     * instance.
     */
    private static volatile RetrofitClient instance;

    public Retrofit retrofit;

    private RetrofitClient(RawCall.Factory callFactory) {
        // 如果没有指定, 则默认为 UrlConnectionCallFactory
        if (callFactory == null) {
            callFactory = UrlConnectionCallFactory.create(60000, 20000);
        }

        retrofit = new Retrofit.Builder().baseUrl(DEFAULT_END_POINT).callFactory(callFactory).addConverterFactory(DownloadConverterFactory.create()).build();
    }

    /**
     * The callFactory argument only takes effect on the very first call; later calls return the
     * existing instance and ignore whatever factory they pass.
     */
    public static RetrofitClient getInstance(RawCall.Factory callFactory) {
        if (instance == null) {
            synchronized (RetrofitClient.class) {
                if (instance == null) {
                    instance = new RetrofitClient(callFactory);
                }
            }
        }
        return instance;
    }
}
