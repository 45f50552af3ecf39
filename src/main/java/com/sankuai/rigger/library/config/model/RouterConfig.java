/*
 * Holds the form values HiLinkConfigSyncModel sends, with defaults set in field initializers. Two
 * constructors set the network mode, the Wi-Fi line and the serial remote target. Field
 * initializers run before each constructor body, so the constructors only add to the defaults.
 */
package com.sankuai.rigger.library.config.model;

import com.meituan.hotel.lisper.detail.DetailViewModel;

public final class RouterConfig extends DetailViewModel {
    public RouterConfig(ApSettings apSettings) {
        // Built from ApSettings, netmode is 2 and wifi_conf joins that ssid, security and
        // password. For example "lab", "wpa2_aes" and "pw" give "lab,wpa2_aes,pw".
        netmode = 2;
        wifiConf = apSettings.ssid + "," + apSettings.security + "," + apSettings.password;

        ser2netRemoteip = apSettings.serialRemoteIp;
        ser2netRemoteport = apSettings.serialRemotePort;
    }

    public RouterConfig(ClientSettings clientSettings, String ssid) {
        // In this constructor netmode is 1, and only the ssid comes from the caller, joined with a
        // fixed security and password. A null ssid is concatenated as the text null.
        netmode = 1;
        wifiConf = ssid + "," + "wpa2_aes" + "," + "12345678";

        ser2netRemoteip = clientSettings.address;
        ser2netRemoteport = clientSettings.port;
    }

    /**
     * Fields are package-private, so HiLinkConfigSyncModel in the same package can read them.
     */
    int ser2netSave = 0;
    int ser2netNetSave = 1;
    int netmode;
    int dhcpd = 1;
    int dhcpc = 1;
    int dhcpdTime = 86400;
    int ser2netPacklen = 256;
    int ser2netPacktimeout = 200;
    int ser2netTimeout = 0;

    String wifiConf;
    String dhcpdIp = "192.168.16.100,192.168.16.200,255.255.255.0,192.168.16.254";
    String dhcpdDns = "192.168.16.254,8.8.8.8";
    String netIp = "192.168.11.254,255.255.255.0,192.168.11.1";
    String netDns = "192.168.11.1,8.8.8.8";
    String defaultSsid = "";
    String defaultPass = "";
    String ser2netUart = "9600,8,n,1"; // Serial Port Parameters
    String ser2netMode = "client";
    String ser2netRemoteip;
    String ser2netRemotepro = "tcp";
    int ser2netRemoteport;
}
