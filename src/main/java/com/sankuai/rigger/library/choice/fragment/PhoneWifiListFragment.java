/*
 * Shows the WiFi hotspots loaded by WifiListPresenter in a pull-to-refresh list and draws each row
 * from its WifiScanItem. The presenter owns the data and loading. This fragment inflates and binds
 * rows and decorates the list. It also exposes setEmptyText and setRefreshEnabled so the presenter
 * can change the empty message and lock refreshing while a connection runs. onCreate copies the
 * search flag from the arguments into the presenter, which in search mode waits for a keyword
 * instead of listing every scanned hotspot.
 */
package com.sankuai.rigger.library.choice.fragment;

import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meituan.hotel.lisper.list.ItemAdapter.ItemViewHolder;
import com.meituan.hotel.lisper.list.ListFragment;
import com.meituan.hotel.lisper.list.imp.ListPresenter;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.choice.model.WifiScanItem;
import com.sankuai.rigger.library.choice.model.WifiScanItemList;
import com.sankuai.rigger.library.choice.presenter.WifiListPresenter;

/**
 * 扫描手机周围的 WiFi 热点的列表
 */
public class PhoneWifiListFragment extends ListFragment {

    /**
     * 是否为搜索模式
     */
    private boolean searchMode;

    /**
     * Argument key read in onCreate; newInstance is the only shown writer and always stores true.
     */
    static final String EXTRA_SEARCH_MODE = "search";

    @NonNull
    @Override
    public final ListPresenter<WifiScanItemList, WifiScanItem> createPresenter() {
        return new WifiListPresenter();
    }

    /**
     * Each row shows one indicator picked by state: 0 shows the WiFi icon, 1 the progress bar and
     * -1 the failure icon, and any other value hides all three. INVISIBLE rather than GONE keeps
     * their space in the row.
     */
    @Override
    public final void bindItem(@NonNull ItemViewHolder holder, Object item) {
        WifiScanItem wifiScanItem = (WifiScanItem)item;
        ScanResult scanResult = wifiScanItem.scanResult;
        int state = wifiScanItem.state;
        if (scanResult != null) {
            TextView wifiName = holder.findView(R.id.wifi_name);
            wifiName.setText(scanResult.SSID);
        }
        ImageView wifiIcon = holder.findView(R.id.wifi_icon);
        int visibility = state == 0 ? View.VISIBLE : View.INVISIBLE;
        wifiIcon.setVisibility(visibility);
        ProgressBar pBar = holder.findView(R.id.progress_bar);
        visibility = state == 1 ? View.VISIBLE : View.INVISIBLE;
        pBar.setVisibility(visibility);
        ImageView wifiError = holder.findView(R.id.wifi_icon_failed);
        visibility = state == -1 ? View.VISIBLE : View.INVISIBLE;
        wifiError.setVisibility(visibility);
        View mask = holder.findView(R.id.mask);
        // Example while connecting: the clicked row has state 1 and clickable false, so its mask
        // is GONE and it gets the primary background. Another row has state 0 and clickable false,
        // so its mask is VISIBLE.
        visibility = wifiScanItem.clickable || state == 1 ? View.GONE : View.VISIBLE;
        mask.setVisibility(visibility);
        int primaryColor = ContextCompat.getColor(getActivity(), R.color.rigger_theme_primary);
        int transparentColor = ContextCompat.getColor(getActivity(), R.color.rigger_transparent);
        int backgroundColor = (state == 1) ? primaryColor : transparentColor;
        holder.itemView.setBackgroundColor(backgroundColor);
    }

    @NonNull
    @Override
    public final View createItemView(@NonNull ViewGroup parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cbox_phone_wifi_list_item, parent, false);
    }

    @Override
    @Nullable
    public final CharSequence getEmptyText() {
        // Search mode returns null, so no scan-empty message is offered while the list waits on a
        // keyword.
        if (!searchMode) {
            return getText(R.string.cbox_phone_wifi_list_empty);
        }
        return null;
    }

    /**
     * Called by the presenter after a failed scan. The error view must be a TextView or the cast
     * throws ClassCastException, and with no error view the text is dropped.
     */
    public final void setEmptyText(CharSequence text) {
        View errorView = getErrorView();
        if (errorView != null) {
            ((TextView) errorView).setText(text);
        }
    }

    @Override
    public final boolean canChildScrollUp() {
        // Only a list scrolled down takes the drag; an empty list can still be pulled to refresh.
        return getRecyclerView() != null && getRecyclerView().canScrollVertically(-1);
    }

    /**
     * Always builds a search-mode fragment; one created without arguments keeps searchMode false.
     */
    public static PhoneWifiListFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_SEARCH_MODE, true);
        PhoneWifiListFragment fragment = new PhoneWifiListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whatever the arguments hold, the flag is then pushed into the presenter, whose
        // onScanResults branches on searchEnabled.
        Bundle arguments = getArguments();
        if (arguments != null) {
            searchMode = arguments.getBoolean(EXTRA_SEARCH_MODE, false);
        }
        ((WifiListPresenter)getPresenter()).searchEnabled = searchMode;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int color = ContextCompat.getColor(getActivity(), R.color.rigger_theme_primary);
        refreshLayout.setColorSchemeColors(color);
        RecyclerView recyclerView = getRecyclerView();
        // Assumes the list uses a LinearLayoutManager, whose orientation the divider follows.
        int orientation = ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation();
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), orientation);
        Drawable dividerDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.cbox_inset_divider);
        if (dividerDrawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        dividerItemDecoration.setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The starting list state depends on mode; onMacChanged later sets state 1.
        setState(searchMode ? -1 : 0);
    }

    /**
     * Driven by the presenter's setItemsClickable, so pull-to-refresh is off while a hotspot
     * connects and comes back when the connection ends.
     */
    public final void setRefreshEnabled(boolean enabled) {
        refreshLayout.setEnabled(enabled);
    }

}
