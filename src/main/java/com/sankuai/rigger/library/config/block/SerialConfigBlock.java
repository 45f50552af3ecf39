/*
 * Wires one detail block on the given ModelHub, pairing a SerialConfigPresenter with a
 * WiredConfigView; each factory override returns a new instance on every call.
 */
package com.sankuai.rigger.library.config.block;

import com.meituan.android.hplus.ripper.model.ModelHub;
import com.meituan.hotel.lisper.detail.DetailBlock;
import com.meituan.hotel.lisper.detail.DetailPresenter;
import com.meituan.hotel.lisper.detail.DetailView;
import com.sankuai.rigger.library.config.presenter.SerialConfigPresenter;
import com.sankuai.rigger.library.config.view.WiredConfigView;

public final class SerialConfigBlock extends DetailBlock {
    public SerialConfigBlock(ModelHub hub) {
        super(hub);
    }

    @Override
    public final DetailPresenter createPresenter() {
        return new SerialConfigPresenter();
    }

    @Override
    public final DetailView createView() {
        return new WiredConfigView();
    }
}
