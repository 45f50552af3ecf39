/*
 * Scans nearby WiFi, keeps hotspots whose SSID starts with SSID_PREFIX, and feeds them to the host
 * PhoneWifiListFragment; a click connects the phone to the chosen hotspot. Outside search mode the
 * loader hands the prefix-filtered list straight to onResult. In search mode it stores that list
 * in data, publishes an empty list, and then lets onMacChanged show only keyword matches, so
 * keyword and data are shared by loading and searching. While a connection runs every item is
 * unclickable until the single registered WifiConnectReceiver reports back.
 */
package com.sankuai.rigger.library.choice.presenter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.meituan.hotel.lisper.list.BasePresenter;
import com.meituan.hotel.shutter.CallbackDelegate;
import com.meituan.hotel.shutter.DataAdapter;
import com.meituan.hotel.shutter.DataLoader;
import com.sankuai.rigger.library.choice.AddControlBoxActivity;
import com.sankuai.rigger.library.choice.fragment.PhoneWifiListFragment;
import com.sankuai.rigger.library.choice.model.WifiScanItem;
import com.sankuai.rigger.library.choice.model.WifiScanItemList;
import com.sankuai.rigger.library.common.utils.CboxUriUtils;
import com.sankuai.rigger.library.common.utils.SnackbarUtils;
import com.sankuai.rigger.library.common.wifi.ScanCallback;
import com.sankuai.rigger.library.common.wifi.WifiConnectReceiver;
import com.sankuai.rigger.library.common.wifi.WifiException;
import com.sankuai.rigger.library.common.wifi.WifiUtils;
import com.sankuai.rigger.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * mvp 模式
 */
public final class WifiListPresenter extends BasePresenter implements AddControlBoxActivity.OnMacChangedListener {
    /**
     * Only SSIDs starting with this eight-character prefix are listed; the rest of the SSID is
     * what a keyword is matched against.
     */
    static final String SSID_PREFIX = "HI-LINK_";
    public boolean searchEnabled;
    // 搜索框输入内容
    String keyword = "";

    /**
     * Holds the last prefix-filtered scan in search mode; it starts as an empty list and becomes
     * null if a scan returns null results.
     */
    WifiScanItemList data = new WifiScanItemList();

    public WifiListPresenter() {
        // init data
        data.items = new ArrayList<>();
    }

    @NonNull
    @Override
    public final DataLoader<WifiScanItemList> getLoader() {
        return new CallbackDelegate<WifiScanItemList>() {
            @Override
            public final void load() {
                // With no host activity the load returns without ever calling onResult.
                final FragmentActivity activity = getHostActivity();
                if (activity == null) {
                    return;
                }
                WifiUtils.scanWifi(activity, new ScanCallback() {
                    @Override
                    public void onScanResults(List<ScanResult> results) {
                        WifiScanItemList scanned = toItemList(results);
                        WifiScanItemList filtered;
                        if (scanned == null) {
                            filtered = null;
                        } else {
                            // A null keyword keeps every item that has the prefix.
                            List<WifiScanItem> filteredItems = filterBySsid(scanned.items, SSID_PREFIX, null);
                            filtered = new WifiScanItemList();
                            filtered.items = filteredItems;
                        }
                        // 搜索模式下先保存全部结果, 列表为空, 再按关键字过滤
                        if (searchEnabled) {
                            data = filtered;
                            filtered = toItemList(new ArrayList<ScanResult>());
                        }
                        // In search mode onMacChanged runs right after, replacing this empty list
                        // with the keyword matches.
                        onResult(filtered, null);
                        if (searchEnabled) {
                            onMacChanged(keyword);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // Reports the failure, then swaps the host's empty text for the permission
                        // message; the host must be a PhoneWifiListFragment for the cast.
                        onResult(null, new WifiException("Permissions denied."));
                        PhoneWifiListFragment fragment = (PhoneWifiListFragment) getHost();
                        fragment.setEmptyText(activity.getString(R.string.cbox_phone_wifi_list_permission_denied));
                    }

                    @Override
                    public void onError(WifiException e) {
                        onResult(null, e);
                        PhoneWifiListFragment fragment = (PhoneWifiListFragment) getHost();
                        String msg;
                        // The WiFi-off case is recognised only by this exact exception message;
                        // any other error gets the general text.
                        if ("Wifi is not enabled.".equals(e.getMessage())) {
                            msg = activity.getString(R.string.cbox_phone_wifi_list_error_wifi_not_enabled);
                        } else {
                            msg = activity.getString(R.string.cbox_phone_wifi_list_error);
                        }
                        fragment.setEmptyText(msg);
                    }
                });
            }

            @Override
            public final void cancel() {
                // Starts no scan: a refresh loads again after cancelling.
            }
        };
    }

    /**
     * Wraps every result as a state-0, clickable item in scan order; null results give null rather
     * than an empty list.
     */
    static WifiScanItemList toItemList(List<ScanResult> results) {
        if (results == null) {
            return null;
        }
        List<WifiScanItem> items = new ArrayList<>();
        for (ScanResult result : results) {
            WifiScanItem item = new WifiScanItem();
            item.scanResult = result;
            item.state = 0;
            item.clickable = true;
            items.add(item);
        }
        WifiScanItemList itemList = new WifiScanItemList();
        itemList.items = items;
        return itemList;
    }

    /**
     * Keeps items whose SSID begins with ssidPrefix; a non-empty keyword must also appear,
     * case-sensitively, in the text after the prefix. Example: SSID "HI-LINK_A1B2" leaves "A1B2",
     * so keyword "1B" keeps it and "1b" drops it. Items without a scan result or SSID are skipped,
     * and null input gives null.
     */
    static List<WifiScanItem> filterBySsid(
            List<WifiScanItem> items, String ssidPrefix, String keyword) {
        if (items == null) {
            return null;
        }
        List<WifiScanItem> filteredItems = new ArrayList<>();
        for (WifiScanItem wifiScanItem : items) {
            ScanResult scanResult = wifiScanItem.scanResult;
            if (scanResult == null || scanResult.SSID == null || !scanResult.SSID.startsWith(ssidPrefix)) {
                continue;
            }
            if (TextUtils.isEmpty(keyword)) {
                filteredItems.add(wifiScanItem);
                continue;
            }
            try {
                String macSuffix = scanResult.SSID.substring(ssidPrefix.length(), scanResult.SSID.length());
                if (macSuffix.contains(keyword)) {
                    filteredItems.add(wifiScanItem);
                }
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
        return filteredItems;
    }

    @Override
    public final List fetchItems(Object data) {
        if (data == null) {
            return null;
        }
        WifiScanItemList itemList = (WifiScanItemList)data;
        return itemList.items;
    }

    /**
     * At most one receiver is kept: a new click unregisters the previous one, and detachView
     * unregisters the last.
     */
    private WifiConnectReceiver connectCallback;

    /**
     * Clicks with no item at the position, no adapter, or an unclickable item (every item during a
     * connection) fall through to the base handler.
     */
    @Override
    public final boolean onItemClick(RecyclerView parent, View view, int position) {
        final DataAdapter<WifiScanItem> adapter = getHost().getDataAdapter();
        final WifiScanItem item = getItem(position);
        if (item == null || adapter == null || !item.clickable) {
            return super.onItemClick(parent, view, position);
        }
        // The chosen row turns to state 1 and all rows lose clickability before connecting, which
        // also disables pull-to-refresh.
        setItemState(adapter, item, 1);
        setItemsClickable(adapter, false);
        // 连接到指定热点
        final Activity activity = getHostActivity();
        if (activity == null) {
            return super.onItemClick(parent, view, position);
        }
        ScanResult scanResult = item.scanResult;
        if (scanResult == null) {
            return super.onItemClick(parent, view, position);
        }
        if (connectCallback != null) {
            WifiUtils.unregisterConnectReceiver(activity, connectCallback);
        }
        connectCallback = new WifiConnectReceiver() {
            @Override
            public void onConnected() {
                // On success the row returns to state 0, clicks and refresh come back, and a view
                // intent for the /network_config URI is started with the hotspot SSID as its ssid
                // query parameter.
                setItemState(adapter, item, 0);
                setItemsClickable(adapter, true);
                Uri.Builder uriBuilder = CboxUriUtils.buildCboxUri("/network_config").buildUpon();
                uriBuilder.appendQueryParameter("ssid", item.scanResult.SSID);
                Intent intent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
                activity.startActivity(intent);
            }

            @Override
            public void onDisconnected() {
                // Both failure callbacks mark the row -1 for the failure icon and restore clicks;
                // they differ only in the snackbar message.
                setItemState(adapter, item, -1);
                setItemsClickable(adapter, true);
                SnackbarUtils.showSnackbar(activity,
                        R.string.cbox_control_box_connection_failed);
            }

            @Override
            public void onUnintendedConnection() {
                setItemState(adapter, item, -1);
                setItemsClickable(adapter, true);
                SnackbarUtils.showSnackbar(activity,
                        R.string.cbox_control_box_connection_permission_denied);
            }
        };
        WifiUtils.connectToNetwork(activity, scanResult.SSID, "12345678", connectCallback);
        return true;
    }

    /**
     * Returns null for a negative position, an empty adapter or a position at or past the item
     * count, so onItemClick can fall back.
     */
    private WifiScanItem getItem(int position) {
        WifiScanItem item = null;
        if (position >= 0) {
            DataAdapter<WifiScanItem> adapter = getHost().getDataAdapter();
            if (adapter != null && adapter.getItemCount() > 0 && position < adapter.getItemCount()) {
                item = adapter.getItem(position);
            }
        }
        return item;
    }

    /**
     * Changes the item in place, then hands the adapter's own list back to setItems so the new
     * state is shown; a null adapter or item does nothing.
     */
    static void setItemState(DataAdapter<WifiScanItem> adapter, WifiScanItem item, int newState) {
        if (adapter == null || item == null) {
            return;
        }
        item.state = newState;
        adapter.setItems(adapter.getItems());
    }

    /**
     * Sets clickable on every item the adapter holds and mirrors the value onto pull-to-refresh,
     * so refreshing is possible only while items are clickable.
     */
    final void setItemsClickable(DataAdapter<WifiScanItem> adapter, boolean clickable) {
        if (adapter != null) {
            for (WifiScanItem item : adapter.getItems()) {
                item.clickable = clickable;
            }
        }
        PhoneWifiListFragment fragment = (PhoneWifiListFragment) getHost();
        if (fragment != null) {
            fragment.setRefreshEnabled(clickable);
        }
    }

    /**
     * Called with the search text and again after every search-mode scan. It saves the keyword for
     * the next scan, fills the adapter with the matches from data and sets list state 1. Example:
     * with data holding HI-LINK_A1B2 and HI-LINK_C3D4, keyword "C3" shows only the second.
     */
    @Override
    public final void onMacChanged(String keyword) {
        this.keyword = keyword;
        DataAdapter<WifiScanItem> adapter = getHost().getDataAdapter();
        PhoneWifiListFragment fragment = (PhoneWifiListFragment) getHost();
        if (adapter != null && fragment != null) {
            fragment.setAdapter(adapter);
            // An empty keyword or a null scan shows an empty list, not every item.
            List dataList = "".equals(keyword) || data == null ? new ArrayList() : filterBySsid(data.items, SSID_PREFIX, keyword);
            adapter.setItems(dataList);
            fragment.setState(1);
        }

    }

    /**
     * After the base detach, unregisters the pending connect receiver if a host activity is still
     * available.
     */
    @Override
    public final void detachView() {
        super.detachView();
        FragmentActivity activity = getHostActivity();

        if (activity != null && connectCallback != null) {
            WifiUtils.unregisterConnectReceiver(activity, connectCallback);
        }
    }

}
