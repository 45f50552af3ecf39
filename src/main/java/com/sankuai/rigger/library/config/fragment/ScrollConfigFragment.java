/*
 * Hosts a single SerialConfigBlock in a scrollable layout. getBlocks builds a new block on each
 * call, onContentCreated looks up the LinearLayout that getRootView then returns, and
 * setControlsEnabled reaches into the block's WiredConfigView to toggle its commit bar and mask.
 * getRootView returns null until onContentCreated has run.
 */
package com.sankuai.rigger.library.config.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.meituan.android.hplus.ripper.block.Block2;
import com.sankuai.model.CollectionUtils;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.config.block.SerialConfigBlock;
import com.sankuai.rigger.library.config.view.WiredConfigView;

import java.util.Collections;
import java.util.List;

public final class ScrollConfigFragment extends ConfigBaseFragment {

    private LinearLayout container;

    @Override
    public final List<Block2> getBlocks() {
        return Collections.<Block2>singletonList(new SerialConfigBlock(getEventDispatcher()));
    }

    @Override
    public final int getLayoutId() {
        return R.layout.cbox_ripper_scrollable_container;
    }

    @Override
    public final void onContentCreated(View contentView, Bundle savedInstanceState) {
        super.onContentCreated(contentView, savedInstanceState);
        container = (LinearLayout) contentView.findViewById(R.id.cbox_ripper_container);
    }

    @Override
    public final LinearLayout getRootView() {
        return container;
    }

    @Override
    public final void setControlsEnabled(boolean enabled) {
        // Walks every managed block, skipping nulls and any block that is not a SerialConfigBlock.
        List<Block2> blocks = getBlockManager().blocks;
        if (!CollectionUtils.isEmpty(blocks)) {
            for (int i = 0; i < blocks.size(); i++) {
                Object item = blocks.get(i);
                if (item != null && item instanceof SerialConfigBlock) {
                    // The cast holds because SerialConfigBlock.createView returns a
                    // WiredConfigView.
                    WiredConfigView commitBarHost = (WiredConfigView) ((SerialConfigBlock) item).view;
                    // With enabled false the commit container is disabled and the progress bar and
                    // mask are shown; with true the container is enabled and both are hidden.
                    boolean isLoading = !enabled;
                    commitBarHost.commitBar.getCommitContainer().setEnabled(!isLoading);
                    commitBarHost.commitBar.getProgressBar().setVisibility(isLoading ? View.VISIBLE : View.GONE);
                    commitBarHost.maskView.setVisibility(enabled ? View.GONE : View.VISIBLE);
                }
            }
        }
    }
}
