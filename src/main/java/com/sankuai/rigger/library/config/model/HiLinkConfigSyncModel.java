/*
 * Submits a RouterConfig to the device over HiLinkRetrofit and reports the resulting page to its
 * detail block. startRequestData reads the config under KEY_DATA and an authentication string
 * under KEY_AUTHENTICATION from the bundle. It flattens the config fields into a form map and
 * subscribes to the config call on an IO thread, with results delivered on the main thread.
 * Success and socket failures both reach notifyData with a response, and other errors reach it
 * with null.
 */
package com.sankuai.rigger.library.config.model;

import android.os.Bundle;

import com.meituan.hotel.lisper.detail.DetailBlock;
import com.meituan.hotel.lisper.detail.DetailRequest;
import com.sankuai.meituan.retrofit2.Header;
import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.meituan.retrofit2.ResponseBody;
import com.sankuai.meituan.retrofit2.raw.RawResponse;
import com.sankuai.rigger.library.common.retrofit.HiLinkRetrofit;

import org.jsoup.nodes.Document;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HiLinkConfigSyncModel extends DetailRequest<Response<Document>> {
    public static final String KEY_DATA = "data";
    /**
     * Status code reported by the synthetic response built when the socket fails.
     */
    private static final int HTTP_OK = 200;
    public static final String KEY_AUTHENTICATION = "authentication";

    public HiLinkConfigSyncModel(String templateName, DetailBlock block) {
        super(templateName, block);
    }

    @Override
    public void startRequestData(Bundle bundle) {
        RouterConfig config = (RouterConfig) bundle.getSerializable(KEY_DATA);
        HiLinkRetrofit hiLinkRetrofit = HiLinkRetrofit.getInstance(getActivity());
        String auth = bundle.getString(KEY_AUTHENTICATION);
        Map<String, String> map;
        // With no RouterConfig under KEY_DATA the call is still made, with a null map instead of a
        // form.
        if (config == null) {
            map = null;
        } else {
            map = new HashMap<>();
            // Keys are form field names. Numbers become decimal strings through String.valueOf, so
            // netmode 2 is sent as "2". String fields are put unchanged, nulls included, which
            // HashMap accepts.
            map.put("ser2netSave", String.valueOf(config.ser2netSave));
            map.put("ser2netNetSave", String.valueOf(config.ser2netNetSave));
            map.put("netmode", String.valueOf(config.netmode));
            // wifi_conf carries the comma-joined ssid, security and password built by
            // RouterConfig, for example "lab,wpa2_aes,pw".
            map.put("wifi_conf", config.wifiConf);
            map.put("dhcpd", String.valueOf(config.dhcpd));
            map.put("dhcpd_ip", config.dhcpdIp);
            map.put("dhcpd_dns", config.dhcpdDns);
            map.put("dhcpd_time", String.valueOf(config.dhcpdTime));
            map.put("dhcpc", String.valueOf(config.dhcpc));
            map.put("net_ip", config.netIp);
            map.put("net_dns", config.netDns);
            map.put("default_0_ssid", config.defaultSsid);
            map.put("default_0_pass", config.defaultPass);
            map.put("ser2netUart", config.ser2netUart);
            map.put("ser2netPacklen", String.valueOf(config.ser2netPacklen));
            map.put("ser2netPacktimeout", String.valueOf(config.ser2netPacktimeout));
            map.put("ser2netMode", config.ser2netMode);
            map.put("ser2netRemoteip", config.ser2netRemoteip);
            map.put("ser2netRemoteport", String.valueOf(config.ser2netRemoteport));
            map.put("ser2netRemotepro", config.ser2netRemotepro);
            map.put("ser2netTimeout", String.valueOf(config.ser2netTimeout));
        }
        // avoidStateLoss is composed first. The request runs on an IO thread and both callbacks
        // run on the main thread, where notifyData is called.
        hiLinkRetrofit.config(auth, map)
                .compose(avoidStateLoss())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response<Document>>() {
                    @Override
                    public void call(Response<Document> response) {
                        notifyData(response);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        // A dropped connection is treated as a successful submit with an empty page
                        if (throwable instanceof SocketException
                                || throwable instanceof SocketTimeoutException) {
                            Response<Document> soupResponse =
                                    Response.success(new Document(""), new RawResponse() {
                                        @Override
                                        public final int code() {
                                            return HTTP_OK;
                                        }

                                        @Override
                                        public final String reason() {
                                            return null;
                                        }

                                        @Override
                                        public final String url() {
                                            return null;
                                        }

                                        @Override
                                        public final List<Header> headers() {
                                            return null;
                                        }

                                        @Override
                                        public final ResponseBody body() {
                                            return null;
                                        }
                                    });
                            notifyData(soupResponse);
                        } else {
                            // Every other error is passed on as null data.
                            notifyData(null);
                        }
                    }
                });
    }
}
