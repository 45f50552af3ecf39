/*
 * Holds the form values HiLinkSerialConfigSyncModel sends, mostly fixed defaults. Both
 * constructors set the same Wi-Fi line from an ssid. They differ only in where the remote IP and
 * port come from: ApSettings.remoteIp and remotePort, or explicit arguments.
 */
package com.sankuai.rigger.library.config.model;

import com.meituan.hotel.lisper.detail.DetailViewModel;

public final class SerialConfig extends DetailViewModel {
    public SerialConfig(ApSettings apSettings, String ssid) {
        // The first comma field is the ssid argument, followed by a fixed security and password.
        wifiConf = ssid + "," + "wpa2_aes" + "," + "12345678";
        remoteIp = apSettings.remoteIp;
        port = apSettings.remotePort;
    }

    /**
     * The remote target is taken directly, and port is stored as given with no range check.
     */
    public SerialConfig(String remoteIp, int port, String ssid) {
        wifiConf = ssid + "," + "wpa2_aes" + "," + "12345678";
        this.remoteIp = remoteIp;
        this.port = port;
    }

    /**
     * Fields are package-private, so HiLinkSerialConfigSyncModel in the same package can read
     * them.
     */
    int ser2netSave = 1;
    int ser2netNetSave = 0;
    int netmode = 0;
    int dhcpd = 1;
    int dhcpdTime = 86400;
    int dhcpc = 1;
    int save = 1;
    int uartPackLen = 256;
    int uartPackTimeout = 200;
    int mode = 2;
    int protocol = 1;
    int timeout = 0;
    int tcpAuto = 0;
    int tcpClientCheck = 0;
    int clPort = 0;
    int port;

    String wifiConf;
    String dhcpdIp = "192.168.16.100,192.168.16.200,255.255.255.0,192.168.16.254";
    String dhcpdDns = "192.168.16.254,8.8.8.8";
    String netIp = "192.168.11.254,255.255.255.0,192.168.11.1";
    String netDns = "192.168.11.1,8.8.8.8";
    String defaultSsid = "";
    String defaultPass = "";
    String uart = "115200,8,n,1";
    String remoteIp;
}
