/*
 * Sends a SerialConfig to the device through HiLinkRetrofit.configSerial and passes the returned
 * page to its block. The flow mirrors HiLinkConfigSyncModel: the bundle supplies the config under
 * KEY_DATA and the authentication under KEY_AUTHENTICATION, and the fields are flattened into a
 * form map. The call runs on an IO thread and results arrive on the main thread. Unlike that
 * class, errors including socket failures are reported as null.
 */
package com.sankuai.rigger.library.config.model;

import android.os.Bundle;

import com.meituan.hotel.lisper.detail.DetailBlock;
import com.meituan.hotel.lisper.detail.DetailRequest;
import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.rigger.library.common.retrofit.HiLinkRetrofit;

import org.jsoup.nodes.Document;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HiLinkSerialConfigSyncModel extends DetailRequest<Response<Document>> {

    public static final String KEY_DATA = "data";
    public static final String KEY_AUTHENTICATION = "authentication";

    public HiLinkSerialConfigSyncModel(String templateName, DetailBlock block) {
        super(templateName, block);
    }

    @Override
    public void startRequestData(Bundle bundle) {
        SerialConfig config = (SerialConfig) bundle.getSerializable(KEY_DATA);
        HiLinkRetrofit hiLinkRetrofit = HiLinkRetrofit.getInstance(getActivity());
        String auth = bundle.getString(KEY_AUTHENTICATION);

        Map<String, String> map;
        // A null config yields a null map, and the request is still sent.
        if (config == null) {
            map = null;
        } else {
            map = new HashMap<>();
            // The first thirteen keys match those HiLinkConfigSyncModel sends. The rest use the
            // save flag and C2_ names in place of the ser2net serial fields.
            map.put("ser2netSave", String.valueOf(config.ser2netSave));
            map.put("ser2netNetSave", String.valueOf(config.ser2netNetSave));
            map.put("netmode", String.valueOf(config.netmode));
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
            map.put("save", String.valueOf(config.save));
            // The uart string goes out unchanged, so the default becomes "115200,8,n,1". Int
            // fields pass through String.valueOf, so uartPackLen 256 becomes "256".
            map.put("C2_uart", config.uart);
            map.put("C2_uartpacklen", String.valueOf(config.uartPackLen));
            map.put("C2_uartpacktimeout", String.valueOf(config.uartPackTimeout));
            map.put("C2_mode", String.valueOf(config.mode));
            map.put("C2_remoteip", config.remoteIp);
            map.put("C2_port", String.valueOf(config.port));
            map.put("C2_protocol", String.valueOf(config.protocol));
            map.put("C2_timeout", String.valueOf(config.timeout));
            map.put("C2_tcp_auto", String.valueOf(config.tcpAuto));
            map.put("C2_tcp_client_check", String.valueOf(config.tcpClientCheck));
            map.put("C2_CLport", String.valueOf(config.clPort));
        }
        hiLinkRetrofit.configSerial(auth, map)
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
                        // There is no socket-error fallback here, so a dropped connection reports
                        // null just like any other failure.
                        notifyData(null);
                    }
                });
    }
}
