/*
 * Toggle listener that shows the presenter's encryption type section when activated and sets it to
 * GONE otherwise, reading the view through the presenter on each call.
 */
package com.sankuai.rigger.library.config.presenter;

import android.view.View;

/**
 *  展开/收起加密方式选择项
 */
public final class EncryptionSectionToggle implements WifiListPresenter.ToggleListener {
    final WifiListPresenter presenter;

    public EncryptionSectionToggle(WifiListPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onToggle(boolean isActivated) {
        this.presenter.view.encryptionTypeItemsSection.setVisibility(isActivated ? View.VISIBLE : View.GONE);
    }
}
