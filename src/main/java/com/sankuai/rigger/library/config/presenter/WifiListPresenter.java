/*
 * Runs the wireless setup screen. Once the view is bound it fills the encryption type list, then
 * fetches the wifi list under "getWifiList" a second later and again on each refresh. From each
 * reply it rebuilds the list rows after dropping unnamed and HI-LINK_ entries, and tapping a row
 * copies its ssid and security type into the form. setNetworkConfig starts the inherited two-step
 * sync: serial config first, then on a 200 the router config, then /check_status on a 200 or 302
 * or the chooser otherwise. The static helpers and ToggleListener give the toggle classes one
 * shared way to expand and collapse parts of the form.
 */
package com.sankuai.rigger.library.config.presenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.meituan.hotel.lisper.detail.DetailView;
import com.meituan.hotelplus.forms.line.FormLineView;
import com.meituan.hotelplus.forms.section.Section;
import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.utils.CboxUriUtils;
import com.sankuai.rigger.library.common.utils.SnackbarUtils;
import com.sankuai.rigger.library.common.widgets.forms.IconEditTextLine;
import com.sankuai.rigger.library.common.widgets.forms.IconTextViewLine;
import com.sankuai.rigger.library.config.BasicAuthHeader;
import com.sankuai.rigger.library.config.NetworkConfigActivity;
import com.sankuai.rigger.library.config.fragment.SwipeConfigFragment;
import com.sankuai.rigger.library.config.model.ApSettings;
import com.sankuai.rigger.library.config.model.HiLinkWifiListModel;
import com.sankuai.rigger.library.config.model.HiLinkWifiListSyncModel;
import com.sankuai.rigger.library.config.model.RouterConfig;
import com.sankuai.rigger.library.config.model.SerialConfig;
import com.sankuai.rigger.library.config.model.WifiItem;
import com.sankuai.rigger.library.config.model.WifiSecurityType;
import com.sankuai.rigger.library.config.view.WifiConfigView;
import com.sankuai.rigger.library.config.view.forms.EncryptionTypeLine;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * WIFI连接配置 Presenter
 */
public final class WifiListPresenter extends ConfigSyncPresenter<WifiConfigView> {
    /**
     * Last filtered list received. It is replaced on each non-null reply and left unchanged when a
     * null result arrives.
     */
    public HiLinkWifiListModel wifiListModel;
    /**
     * Kept so that the serial callback can build the RouterConfig once the serial step returns
     * 200.
     */
    private ApSettings networkConfig;

    @Override
    public final void onBindView(WifiConfigView detailView) {
        super.onBindView(detailView);

        // List order is display order: the first entry, "none", is the row drawn with the
        // first-item background in populateEncryptionTypes.
        List<WifiSecurityType> securityTypes = new ArrayList<>();
        securityTypes.add(new WifiSecurityType("none"));
        securityTypes.add(new WifiSecurityType("wep"));
        securityTypes.add(new WifiSecurityType("wpa_tkip"));
        securityTypes.add(new WifiSecurityType("wpa_aes"));
        securityTypes.add(new WifiSecurityType("wpa2_tkip"));
        securityTypes.add(new WifiSecurityType("wpa2_aes"));
        securityTypes.add(new WifiSecurityType("wpawpa2_tkip"));
        securityTypes.add(new WifiSecurityType("wpawpa2_aes"));
        populateEncryptionTypes(securityTypes);

        // 延迟 1 秒后请求 WIFI 列表
        detailView.view.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestWifiList();
            }
        }, 1000);
    }

    @Override
    public final void onInit() {
        // super.onInit registers the config and configSerial models first. The wifi list model is
        // then registered under its own key, which requestWifiList dispatches to.
        super.onInit();

        HiLinkWifiListSyncModel wifiListSyncModel = new HiLinkWifiListSyncModel("getWifiList", block);
        getModel().register(wifiListSyncModel);
        getModel().<HiLinkWifiListModel>observe("getWifiList", block).subscribe(new Action1<HiLinkWifiListModel>() {
            @Override
            public void call(HiLinkWifiListModel hiLinkWifiListModel) {
                // The fragment is cast to SwipeConfigFragment, so this presenter must live in one.
                // The refresh spinner is stopped on every reply, whether it succeeded or not.
                SwipeConfigFragment fragment = (SwipeConfigFragment) getFragment();
                if (null != fragment.swipeRefresh) {
                    fragment.swipeRefresh.setRefreshing(false);
                }

                if (null != hiLinkWifiListModel) {
                    List<WifiItem> wifiItemModelsSource = hiLinkWifiListModel.getWifiItemModels();
                    List<WifiItem> wifiItemModels = null;
                    // A null source list stays null, and populate then removes the old rows and
                    // adds none. A non-null list becomes a new filtered copy.
                    if (null != wifiItemModelsSource) {
                        wifiItemModels = new ArrayList<>();
                        for (WifiItem wifiItem : wifiItemModelsSource) {
                            // 跳过没有名字或以 HI-LINK_ 开头的 WIFI
                            String wifiSsid = wifiItem.ssid;
                            // For example, the ssids "", "HI-LINK_1A" and "Office" leave only
                            // "Office". The prefix test is case-sensitive, so "hi-link_x" is kept.
                            if (TextUtils.isEmpty(wifiSsid) || wifiSsid.startsWith("HI-LINK_")) {
                                continue;
                            }

                            wifiItemModels.add(wifiItem);
                        }
                    }
                    // 把 WIFI 列表设为过滤后的结果，在列表中显示
                    hiLinkWifiListModel.setWifiItemModels(wifiItemModels);

                    // 保存 WIFI 列表
                    wifiListModel = hiLinkWifiListModel;
                    populate(hiLinkWifiListModel);
                } else { // 获取 WIFI 列表失败时的用户提示
                    SnackbarUtils.showSnackbar(getActivity(), R.string.cbox_control_box_wifi_list_error);
                }
            }
        });
    }

    @Override
    protected final Action1<Response> getSerialCallback() {
        return new Action1<Response>() {
            @Override
            public void call(Response response) {
                if (null != response && 200 == response.code()) {
                    // On a 200 with no stored networkConfig nothing further happens. A null or
                    // non-200 reply re-enables the controls and leaves for the chooser, and the
                    // router step is never sent.
                    if (null != networkConfig) {
                        syncConfig(new RouterConfig(networkConfig));
                    }
                } else {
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
                // Here both 200 and 302 count as success, while the serial step accepts only 200.
                // The controls are enabled again before this check, so on both paths.
                if (null != response && (200 == response.code() || 302 == response.code())) {
                    Uri uri = CboxUriUtils.buildCboxUri("/check_status");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    FragmentActivity activity = getActivity();
                    if (null != activity) {
                        activity.startActivity(intent);
                    }
                } else {
                    openControlBoxChooser(getActivity());
                }
            }
        };
    }

    /**
     * Each call builds a new bundle holding only the auth value. The reply goes to the getWifiList
     * subscriber from onInit, which also stops the swipe spinner.
     */
    void requestWifiList() {
        Bundle bundle = new Bundle();
        bundle.putString("authentication", BasicAuthHeader.getBasicAuthHeader());
        getModel().dispatchRequest("getWifiList", bundle);
    }

    /**
     * The spinner is stopped by the getWifiList subscriber when the reply arrives, not here.
     */
    @Override
    public final void refresh() {
        requestWifiList();
    }

    /**
     * Rebuilds the rows from scratch. Old rows leave both the section and
     * view.encryptionTypeItemLines, new rows are collected into that same list, and only then are
     * they all added to the section. Afterwards the section and the list hold the same rows.
     */
    private void populateEncryptionTypes(List<WifiSecurityType> encryptionTypes) {
        Section encryptionTypeItemsSection = view.encryptionTypeItemsSection;

        // 移除现有的 Line
        List<IconTextViewLine> typeItemViews = view.encryptionTypeItemLines;
        for (IconTextViewLine typeItemView : typeItemViews) {
            encryptionTypeItemsSection.removeLine(typeItemView);
        }
        typeItemViews.clear();

        for (final WifiSecurityType securityType : encryptionTypes) {
            // indexOf finds the first equal entry, so any later entry equal to the first would
            // also get the first-row background.
            int position = encryptionTypes.indexOf(securityType);

            IconTextViewLine iconTextViewLine = new IconTextViewLine(getActivity());
            iconTextViewLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (position == 0) {
                iconTextViewLine.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.cbox_spandable_item_first));
            }
            // Only the label shows: the field, icon and minor icon are hidden. The label takes the
            // remaining width with weight 1 on one line, cut with an ellipsis at the end.
            iconTextViewLine.getFieldView().setVisibility(View.GONE);

            iconTextViewLine.getLabelView().setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            iconTextViewLine.getLabelView().setMaxLines(1);
            iconTextViewLine.getLabelView().setEllipsize(TextUtils.TruncateAt.END);
            iconTextViewLine.getMinorIconView().setVisibility(View.GONE);
            iconTextViewLine.getIconView().setVisibility(View.GONE);
            iconTextViewLine.setValue("label", securityType.getDisplayName());
            // The chosen type becomes the encryption line's data. Hiding the section and clearing
            // the icon's activated state together close the list.
            iconTextViewLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 更新加密类型
                    EncryptionTypeLine encryptionTypeLine = view.encryptionTypeLine;
                    encryptionTypeLine.setValue("data", securityType);

                    // 隐藏下拉列表
                    view.encryptionTypeItemsSection.setVisibility(View.GONE);

                    // 复位上拉、下拉图标
                    encryptionTypeLine.getIconView().setActivated(false);
                }
            });
            typeItemViews.add(iconTextViewLine);
        }

        for (IconTextViewLine typeItemView : typeItemViews) {
            encryptionTypeItemsSection.addLine(typeItemView);
        }
    }

    /**
     * Same remove, rebuild and add pattern as populateEncryptionTypes, on view.wifiItemLines and
     * view.wifiItemsSection. Old rows are removed even when the new list is null.
     */
    private void populate(HiLinkWifiListModel model) {
        Section wifiItemsSection = view.wifiItemsSection;

        // 移除现有的 WIFI Line
        List<IconTextViewLine> wifiItemViews = view.wifiItemLines;
        for (IconTextViewLine wifiItemView : wifiItemViews) {
            wifiItemsSection.removeLine(wifiItemView);
        }
        wifiItemViews.clear();

        List<WifiItem> wifiItemModels = model.getWifiItemModels();
        if (null != wifiItemModels) {
            // 添加新的 WIFI Line
            for (final WifiItem wifiItem : wifiItemModels) {
                // As with the encryption types, indexOf returns the first equal item, so only that
                // item's position is 0.
                int position = wifiItemModels.indexOf(wifiItem);

                final IconTextViewLine iconTextViewLine = new IconTextViewLine(getActivity());
                iconTextViewLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                if (position == 0) {
                    iconTextViewLine.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.cbox_spandable_item_first));
                }
                iconTextViewLine.getFieldView().setVisibility(View.GONE);

                iconTextViewLine.getLabelView().setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                iconTextViewLine.getLabelView().setMaxLines(1);
                iconTextViewLine.getLabelView().setEllipsize(TextUtils.TruncateAt.END);

                iconTextViewLine.setValue("label", wifiItem.ssid);
                // Any security value other than exactly "NONE", including null, gets the lock
                // icon. Every row gets the wifi icon as its minor icon.
                if (!"NONE".equals(wifiItem.security)) {
                    iconTextViewLine.setValue("icon", ContextCompat.getDrawable(getActivity(), R.drawable.cbox_lock));
                }
                iconTextViewLine.setValue("minorIcon", ContextCompat.getDrawable(getActivity(), R.drawable.cbox_wifi));
                iconTextViewLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 更新 WIFI
                        IconEditTextLine wifiNameLine = view.wifiNameLine;
                        wifiNameLine.setValue("field", wifiItem.ssid);

                        // 复位切换上拉、下拉图标
                        wifiNameLine.getIconView().setActivated(false);

                        // 隐藏下拉列表
                        view.wifiItemsSection.setVisibility(View.GONE);

                        // 更新加密类型
                        EncryptionTypeLine encryptionTypeLine = view.encryptionTypeLine;
                        // If toSecurityType gives null, the encryption line keeps its previous
                        // type while the ssid has already been replaced.
                        WifiSecurityType securityType = wifiItem.toSecurityType();
                        if (null != securityType) {
                            encryptionTypeLine.setValue("data", securityType);
                        }
                    }
                });
                wifiItemViews.add(iconTextViewLine);
            }

            for (IconTextViewLine wifiItemView : wifiItemViews) {
                wifiItemsSection.addLine(wifiItemView);
            }
        }
    }

    /**
     * Sets each line to GONE and does nothing when either argument is null. The section itself is
     * only null-checked and never changed.
     */
    public static void hideLines(Section section, List<FormLineView> lines) {
        if (null != section && null != lines) {
            for (FormLineView line : lines) {
                line.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the new state from toggleActivated after the view's activated flag has been
     * flipped.
     */
    public interface ToggleListener {
        void onToggle(boolean isActivated);
    }

    /**
     * For example, a view that is not activated becomes activated and the listener gets true. The
     * flag is set before the listener runs, so the listener sees the view already updated.
     */
    public static void toggleActivated(View toggle, ToggleListener listener) {
        boolean isActivated = !toggle.isActivated();
        toggle.setActivated(isActivated);
        listener.onToggle(isActivated);
    }

    /**
     * Passing null clears the stored settings and sends nothing, so a later serial 200 sends no
     * router config. A null ssid becomes "" before the serial step.
     */
    public final void setNetworkConfig(ApSettings networkConfig) {
        this.networkConfig = networkConfig;
        if (null != networkConfig) {
            FragmentActivity activity = getActivity();
            if (null != activity) {
                String ssid = ((NetworkConfigActivity) activity).ssid;
                if (null == ssid) {
                    ssid = "";
                }
                syncSerialConfig(new SerialConfig(networkConfig, ssid));
            }
        }
    }
}
