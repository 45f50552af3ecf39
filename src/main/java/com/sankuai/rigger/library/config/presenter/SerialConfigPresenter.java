/*
 * Runs the two-step sync for the wired config view. setSerialConfig keeps the client settings and
 * sends a SerialConfig built from resource defaults and the activity's ssid. A 200 on that step
 * sends a RouterConfig from the kept settings and the same ssid. The router step's reply then
 * opens either the status check screen or the control box chooser.
 */
package com.sankuai.rigger.library.config.presenter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.utils.CboxUriUtils;
import com.sankuai.rigger.library.config.NetworkConfigActivity;
import com.sankuai.rigger.library.config.model.ClientSettings;
import com.sankuai.rigger.library.config.model.RouterConfig;
import com.sankuai.rigger.library.config.model.SerialConfig;
import com.sankuai.rigger.library.config.view.WiredConfigView;

import rx.functions.Action1;

/**
 * 串口配置 Presenter
 */
public final class SerialConfigPresenter extends ConfigSyncPresenter<WiredConfigView> {
    /**
     * Set by setSerialConfig and read by the serial callback. When it is null at a 200, no router
     * config is sent and setControlsEnabled is not called.
     */
    private ClientSettings serialConfig;

    @Override
    protected final Action1<Response> getSerialCallback() {
        return new Action1<Response>() {
            @Override
            public void call(Response response) {
                if (null != response && 200 == response.code()) {
                    if (null != serialConfig) {
                        // With the screen gone the chain stops here. The activity is cast to
                        // NetworkConfigActivity, so this presenter must run inside one or a
                        // ClassCastException follows.
                        FragmentActivity activity = getActivity();
                        if (null == activity) {
                            return;
                        }

                        String ssid = ((NetworkConfigActivity) activity).ssid;
                        syncConfig(new RouterConfig(serialConfig, ssid));
                    }
                } else {
                    // 同步失败
                    view.setControlsEnabled(true);
                    openControlBoxChooser(getActivity());
                }
            }
        };
    }

    @Override
    protected final Action1<Response> getConfigCallback() {
        return new Action1<Response>() {
            @Override
            public void call(Response response) {
                view.setControlsEnabled(true);

                // For example, a 302 opens /check_status just like a 200, while a 500 or a null
                // response opens the chooser with configFailed=true.
                if (null != response && (200 == response.code() || 302 == response.code())) {
                    // 跳转至状态检查界面
                    Uri uri = CboxUriUtils.buildCboxUri("/check_status");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    FragmentActivity activity = getActivity();
                    if (null != activity) {
                        activity.startActivity(intent);
                    }
                } else {
                    // 同步失败
                    openControlBoxChooser(getActivity());
                }
            }
        };
    }

    /**
     * The settings are stored even without an activity, but then nothing is sent. The port
     * resource goes through Integer.parseInt, so a non-numeric value throws NumberFormatException.
     * Unlike WifiListPresenter, a null ssid is passed on as is.
     */
    public final void setSerialConfig(ClientSettings serialConfig) {
        this.serialConfig = serialConfig;

        // 串口地址和端口取自资源中的默认值
        Activity activity = getActivity();
        if (null != activity) {
            String serialHost = activity.getString(R.string.cbox_serial_host_default);
            int serialPort = Integer.parseInt(activity.getString(R.string.cbox_serial_port_default));
            String ssid = ((NetworkConfigActivity) activity).ssid;

            syncSerialConfig(new SerialConfig(serialHost, serialPort, ssid));
        }
    }
}
