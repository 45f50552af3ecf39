/*
 * Base for presenters that send a serial config and a router config through two models registered
 * under the keys "configSerial" and "config". onInit registers both models and subscribes the
 * subclass callbacks to their responses. syncSerialConfig and syncConfig dispatch a bundle under
 * those same keys. Subclasses decide in the callbacks what follows each response, and
 * openControlBoxChooser is their shared way out after a failure.
 */
package com.sankuai.rigger.library.config.presenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.meituan.hotel.lisper.detail.DetailPresenter;
import com.meituan.hotel.lisper.detail.DetailView;
import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.rigger.library.common.utils.CboxUriUtils;
import com.sankuai.rigger.library.config.BasicAuthHeader;
import com.sankuai.rigger.library.config.model.HiLinkConfigSyncModel;
import com.sankuai.rigger.library.config.model.HiLinkSerialConfigSyncModel;
import com.sankuai.rigger.library.config.model.RouterConfig;
import com.sankuai.rigger.library.config.model.SerialConfig;

import rx.functions.Action1;

/**
 * 配置同步 Presenter
 */
public abstract class ConfigSyncPresenter<V extends DetailView> extends DetailPresenter<V> {
    /**
     * A subclass that overrides onInit must call super first, as WifiListPresenter does, so that
     * both keys are registered and observed before any sync request is dispatched. The two
     * callbacks are obtained once here.
     */
    @Override
    public void onInit() {
        HiLinkConfigSyncModel configSyncModel = new HiLinkConfigSyncModel("config", block);
        getModel().register(configSyncModel);
        getModel().<Response>observe("config", block).subscribe(getConfigCallback());

        HiLinkSerialConfigSyncModel serialConfigSyncModel = new HiLinkSerialConfigSyncModel("configSerial", block);
        getModel().register(serialConfigSyncModel);
        getModel().<Response>observe("configSerial", block).subscribe(getSerialCallback());
    }

    /**
     * Bundle layout: "authentication" holds the BasicAuthHeader value and "data" the serialized
     * config. The reply goes to the getSerialCallback subscriber set up in onInit.
     */
    protected final void syncSerialConfig(SerialConfig serialConfig) {
        Bundle bundle = new Bundle();
        bundle.putString("authentication", BasicAuthHeader.getBasicAuthHeader());
        bundle.putSerializable("data", serialConfig);
        getModel().dispatchRequest("configSerial", bundle);
    }

    /**
     * Same bundle layout under the "config" key. Both subclasses call this only from their serial
     * callback after a 200, so the router config always goes out second.
     */
    protected final void syncConfig(RouterConfig routerConfig) {
        Bundle bundle = new Bundle();
        bundle.putString("authentication", BasicAuthHeader.getBasicAuthHeader());
        bundle.putSerializable("data", routerConfig);
        getModel().dispatchRequest("config", bundle);
    }

    /**
     * Both shown implementations treat a null Response as a failure.
     */
    protected abstract Action1<Response> getSerialCallback();
    protected abstract Action1<Response> getConfigCallback();
    /**
     * Opens the control box chooser with configFailed=true. CLEAR_TOP together with SINGLE_TOP
     * reuses an existing chooser and drops the screens above it, so no second chooser is stacked.
     * Without a context (the screen is gone) nothing is opened.
     */
    protected static void openControlBoxChooser(Context context) {
        if (context == null) {
            return;
        }
        Uri.Builder builder = CboxUriUtils.buildCboxUri("/choose_control_box").buildUpon();
        builder.appendQueryParameter("configFailed", Boolean.toString(true));
        Intent chooseControlBoxIntent = new Intent(Intent.ACTION_VIEW, builder.build());
        chooseControlBoxIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chooseControlBoxIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(chooseControlBoxIntent);
    }

}
