/*
 * Toggle listener that shows the presenter's wifi list section when activated and sets it to GONE
 * otherwise, reading the view through the presenter on each call.
 */
package com.sankuai.rigger.library.config.presenter;

import android.view.View;

/**
 * 展开/收起 WIFI 列表
 */
public final class WifiSectionToggle implements WifiListPresenter.ToggleListener {
    final WifiListPresenter presenter;

    public WifiSectionToggle(WifiListPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onToggle(boolean isActivated) {
        this.presenter.view.wifiItemsSection.setVisibility(isActivated ? View.VISIBLE : View.GONE);
    }
}
