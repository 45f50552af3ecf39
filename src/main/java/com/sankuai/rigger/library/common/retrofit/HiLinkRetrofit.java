/*
 * Lazily created singleton that forwards each HiLink call to a service proxy built from one
 * Retrofit instance. The Retrofit comes from RetrofitProvider with the HI_LINK type, so every
 * response goes through the HTML converter. Each method returns the proxy's Observable unchanged.
 */
package com.sankuai.rigger.library.common.retrofit;

import android.content.Context;

import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.meituan.retrofit2.Retrofit;
import com.sankuai.meituan.retrofit2.http.Header;
import com.sankuai.rigger.library.config.model.HiLinkWifiListModel;

import java.util.Map;

import org.jsoup.nodes.Document;

import rx.Observable;

public final class HiLinkRetrofit implements HiLinkService {
    private static HiLinkRetrofit instance;
    private Retrofit retrofit;

    private HiLinkRetrofit(Context context) {
        retrofit = RetrofitProvider.buildRetrofit(context, RetrofitProvider.ServiceType.HI_LINK);
    }

    /**
     * Only the context given on the first call is used to build the Retrofit; contexts passed on
     * later calls are ignored.
     */
    public static HiLinkRetrofit getInstance(Context context) {
        if (null == instance) {
            synchronized (HiLinkRetrofit.class) {
                if (null == instance) {
                    instance = new HiLinkRetrofit(context);
                }
            }
        }
        return instance;
    }

    @Override
    public Observable<HiLinkWifiListModel> getWifiList(@Header("Authorization") String authHeader) {
        // Each call makes a new service proxy from the shared Retrofit; no proxy is kept between
        // calls.
        return retrofit.create(HiLinkService.class).getWifiList(authHeader);
    }

    @Override
    public Observable<Response<Document>> config(String authHeader,
            Map<String, String> options) {
        return retrofit.create(HiLinkService.class).config(authHeader, options);
    }

    @Override
    public Observable<Response<Document>> configSerial(String authHeader,
            Map<String, String> options) {
        return retrofit.create(HiLinkService.class).configSerial(authHeader, options);
    }
}
