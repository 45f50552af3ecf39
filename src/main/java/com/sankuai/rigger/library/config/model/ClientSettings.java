/*
 * Address and port pair that RouterConfig copies into its serial remote target.
 */
package com.sankuai.rigger.library.config.model;

import com.meituan.hotel.lisper.detail.DetailViewModel;

public final class ClientSettings extends DetailViewModel {
    public String address;
    public int port;
}
