/*
 * Wires one detail block on the given ModelHub, pairing a WifiListPresenter with a WifiConfigView;
 * each factory override returns a new instance on every call.
 */
package com.sankuai.rigger.library.config.block;

import com.meituan.android.hplus.ripper.model.ModelHub;
import com.meituan.hotel.lisper.detail.DetailBlock;
import com.meituan.hotel.lisper.detail.DetailPresenter;
import com.meituan.hotel.lisper.detail.DetailView;
import com.sankuai.rigger.library.config.presenter.WifiListPresenter;
import com.sankuai.rigger.library.config.view.WifiConfigView;

public final class WifiConfigBlock extends DetailBlock {
    public WifiConfigBlock(ModelHub hub) {
        super(hub);
    }

    @Override
    public final DetailPresenter createPresenter() {
        return new WifiListPresenter();
    }

    @Override
    public final DetailView createView() {
        return new WifiConfigView();
    }


}
