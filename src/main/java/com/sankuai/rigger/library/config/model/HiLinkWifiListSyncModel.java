/*
 * Fetches the device's Wi-Fi scan list through HiLinkRetrofit.getWifiList, using the
 * authentication string from the bundle. It hands the parsed HiLinkWifiListModel to its block
 * through notifyData. The call runs on an IO thread with callbacks on the main thread, and any
 * error is reported as null data.
 */
package com.sankuai.rigger.library.config.model;

import android.os.Bundle;

import com.meituan.hotel.lisper.detail.DetailBlock;
import com.meituan.hotel.lisper.detail.DetailRequest;
import com.sankuai.rigger.library.common.retrofit.HiLinkRetrofit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HiLinkWifiListSyncModel extends DetailRequest<HiLinkWifiListModel> {

    public static final String KEY_AUTHENTICATION = "authentication";

    public HiLinkWifiListSyncModel(String templateName, DetailBlock block) {
        super(templateName, block);
    }

    @Override
    public void startRequestData(Bundle bundle) {
        HiLinkRetrofit hiLinkRetrofit = HiLinkRetrofit.getInstance(getActivity());
        String auth = bundle.getString(KEY_AUTHENTICATION);
        // No form map is built here; only the authentication string goes with the request.
        hiLinkRetrofit.getWifiList(auth)
                .compose(avoidStateLoss())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<HiLinkWifiListModel>() {
                    @Override
                    public void call(HiLinkWifiListModel hiLinkWifiListModel) {
                        notifyData(hiLinkWifiListModel);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        // A failed fetch is signalled with null rather than an empty model.
                        notifyData(null);
                    }
                });
    }

}
