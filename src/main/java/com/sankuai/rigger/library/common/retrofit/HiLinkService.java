/*
 * Declares the HiLink HTTP endpoints, whose relative paths are resolved against the base URL of
 * the Retrofit that builds the proxy. The Wi-Fi list comes back as a model, and both configuration
 * posts return the raw Response wrapping a parsed HTML Document.
 */
package com.sankuai.rigger.library.common.retrofit;

import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.meituan.retrofit2.http.FieldMap;
import com.sankuai.meituan.retrofit2.http.FormUrlEncoded;
import com.sankuai.meituan.retrofit2.http.GET;
import com.sankuai.meituan.retrofit2.http.Header;
import com.sankuai.meituan.retrofit2.http.POST;
import com.sankuai.rigger.library.config.model.HiLinkWifiListModel;

import java.util.Map;

import org.jsoup.nodes.Document;

import rx.Observable;

public interface HiLinkService {
    @GET("wifi_list1.asp")
    Observable<HiLinkWifiListModel> getWifiList(
            @Header("Authorization") String authHeader);

    /**
     * Each map entry is sent as one form-encoded field, and the authHeader value is sent as the
     * Authorization header as given.
     */
    @FormUrlEncoded
    @POST("goform/ser2netconfig2")
    Observable<Response<Document>> config(
            @Header("Authorization") String authHeader,
            @FieldMap Map<String, String> options);

    @FormUrlEncoded
    @POST("goform/ser2netconfigAT")
    Observable<Response<Document>> configSerial(
            @Header("Authorization") String authHeader,
            @FieldMap Map<String, String> options);
}
