/*
 * Plain holder for access-point values. RouterConfig reads the credentials and the serialRemote
 * pair, while SerialConfig reads the remote pair.
 */
package com.sankuai.rigger.library.config.model;

import com.meituan.hotel.lisper.detail.DetailViewModel;

public final class ApSettings extends DetailViewModel  {
    public String ssid;
    public String security;
    public String password;

    public String serialRemoteIp;
    public int serialRemotePort;

    public String remoteIp;
    public int remotePort;
}
