/*
 * Shows two configuration fragments under tabs while keeping the device on the Wi-Fi network named
 * by the launch URI's ssid parameter. onStart registers ssidReceiver. When that receiver sees the
 * target drop or another network connect, it builds a fresh connectReceiver and calls
 * WifiUtils.connectToNetwork. A successful connection re-registers ssidReceiver to keep watching,
 * and any failure retries the connection after 500 ms. onStop unregisters both receivers, so the
 * watch runs only while the activity is started.
 */
package com.sankuai.rigger.library.config;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.activity.ToolbarActivity;
import com.sankuai.rigger.library.common.utils.SnackbarUtils;
import com.sankuai.rigger.library.common.wifi.WifiConnectReceiver;
import com.sankuai.rigger.library.common.wifi.WifiStateReceiver;
import com.sankuai.rigger.library.common.wifi.WifiUtils;
import com.sankuai.rigger.library.config.fragment.ConfigBaseFragment;
import com.sankuai.rigger.library.config.fragment.ScrollConfigFragment;
import com.sankuai.rigger.library.config.fragment.SwipeConfigFragment;
import com.trello.rxlifecycle.ActivityEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NetworkConfigActivity extends ToolbarActivity {

    /**
     * Plain SSID taken from the launch URI. It stays null when the intent has no data or no ssid
     * parameter.
     */
    public String ssid;

    /**
     * Order matches the tab positions: index 0 is the swipe fragment and index 1 is the scroll
     * fragment.
     */
    private List<Fragment> fragments;
    private TabLayout tabLayout;
    private WifiConnectReceiver connectReceiver;
    private WifiStateReceiver ssidReceiver;


    @Override
    protected final int getContentLayoutId() {
        return R.layout.cbox_network_config_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                ssid = uri.getQueryParameter("ssid");
            }
        }

        // Created once and registered again by onStart and by each successful connection, because
        // the receiver unregisters itself whenever it fires.
        ssidReceiver = new WifiStateReceiver(ssid) {
            @Override
            public final void onConnected() {
                // Drops the previous attempt's receiver before replacing it, so that only one
                // connect receiver listens at a time.
                if (connectReceiver != null) {
                    WifiUtils.unregisterConnectReceiver(NetworkConfigActivity.this, connectReceiver);
                }

                connectReceiver = new WifiConnectReceiver() {
                    public final void onConnected() {
                        // Resumes watching the target, so a later drop or switch triggers another
                        // reconnect.
                        WifiUtils.registerSsidReceiver(NetworkConfigActivity.this, ssidReceiver);
                    }

                    // Retry the connection after a short delay
                    public final void onUnintendedConnection() {
                        // Bound to STOP, like the receivers: a pending retry is dropped once the
                        // activity stops, and onStart's ssidReceiver starts a new attempt.
                        Observable.timer(500L, TimeUnit.MILLISECONDS)
                                .compose(NetworkConfigActivity.this.bindUntilEvent(ActivityEvent.STOP))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<Long>() {
                                       @Override
                                       public final void call(Long tick) {
                                           // Reads the connectReceiver field when the timer fires,
                                           // so the retry uses whichever receiver is current. That
                                           // receiver's lastState carries over from the failed
                                           // attempt.
                                           WifiUtils.connectToNetwork(NetworkConfigActivity.this, ssid, "<WIFI_PASSWORD>", connectReceiver);
                                       }
                                   }
                                        , new Action1<Throwable>() {
                                           @Override
                                           public final void call(Throwable throwable) {
                                               throwable.printStackTrace();
                                           }
                                       });
                    }

                    // Empty, so no retry is scheduled after a permission denial and the connection
                    // attempt stops there.
                    public final void onDisconnected() {
                    }
                };
                WifiUtils.connectToNetwork(NetworkConfigActivity.this, ssid, "<WIFI_PASSWORD>", connectReceiver);
            }
        };
        // Shown on every creation, before any receiver has reported.
        SnackbarUtils.showSnackbar(this, R.string.cbox_control_box_connection_succeeded);
    }

    @Override
    protected final void initToolbar() {
        super.initToolbar();
        // Elevation can only be set from Lollipop onwards; a value of zero removes the toolbar's
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
        }

        final SwipeConfigFragment swipeFragment = new SwipeConfigFragment();
        final ScrollConfigFragment scrollFragment = new ScrollConfigFragment();
        fragments = new ArrayList<>();
        fragments.add(swipeFragment);
        fragments.add(scrollFragment);

        addFragments(R.id.tab_content, fragments);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public final void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public final void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Ignores tab positions that have no matching entry in fragments.
                if (position >= 0 && position < fragments.size()) {
                    showFragment(fragments, fragments.get(position));
                }
            }
        });
        showFragment(fragments, fragments.get(0));
    }

    @Override
    protected void onStart() {
        super.onStart();
        WifiUtils.registerSsidReceiver(this, ssidReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (connectReceiver != null) {
            WifiUtils.unregisterConnectReceiver(this, connectReceiver);
        }
        // The unregister helpers ignore receivers that already unregistered themselves after
        // firing.
        WifiUtils.unregisterSsidReceiver(this, ssidReceiver);
    }

    /**
     * fragments is filled in initToolbar, so this must not run before that. Entries that are not
     * ConfigBaseFragment are skipped.
     */
    public final void setAllFragmentsEnabled(boolean enabled) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ConfigBaseFragment) {
                ((ConfigBaseFragment) fragment).setControlsEnabled(enabled);
            }
        }
    }

}
