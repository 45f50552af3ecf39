/*
 * Hosts a single WifiConfigBlock inside a pull-to-refresh layout. onContentCreated looks up the
 * SwipeRefreshLayout and the LinearLayout returned by getRootView, and wires a pull gesture to
 * refreshBlocks. setControlsEnabled toggles both the swipe gesture and the WifiConfigView's commit
 * bar and mask. It dereferences swipeRefresh, so it throws NullPointerException if called before
 * onContentCreated.
 */
package com.sankuai.rigger.library.config.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;

import com.meituan.android.hplus.ripper.block.Block2;
import com.sankuai.model.CollectionUtils;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.config.block.WifiConfigBlock;
import com.sankuai.rigger.library.config.view.WifiConfigView;

import java.util.Collections;
import java.util.List;

public final class SwipeConfigFragment extends ConfigBaseFragment {
    /**
     * Public field, null until onContentCreated assigns it.
     */
    public SwipeRefreshLayout swipeRefresh;

    private LinearLayout container;

    @Override
    public final List<Block2> getBlocks() {
        return Collections.<Block2>singletonList(new WifiConfigBlock(getEventDispatcher()));
    }

    @Override
    public final int getLayoutId() {
        return R.layout.cbox_ripper_refreshable_scrollable_container;
    }

    @Override
    public final void onContentCreated(View contentView, Bundle savedInstanceState) {
        super.onContentCreated(contentView, savedInstanceState);

        swipeRefresh = (SwipeRefreshLayout) contentView.findViewById(R.id.cbox_ripper_swipe_refresh);
        container = (LinearLayout) contentView.findViewById(R.id.cbox_ripper_container);
        swipeRefresh.setColorSchemeResources(R.color.rigger_theme_primary);
        // A pull gesture calls refreshBlocks on this fragment, which here manages only the
        // WifiConfigBlock.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                refreshBlocks();
            }
        });
    }

    @Override
    public final LinearLayout getRootView() {
        return container;
    }

    @Override
    public final void setControlsEnabled(boolean enabled) {

        // Turning the gesture off while controls are disabled keeps a pull from starting a refresh
        // during that time.
        swipeRefresh.setEnabled(enabled);

        List<Block2> blocks = getBlockManager().blocks;
        if (!CollectionUtils.isEmpty(blocks)) {
            for (int i = 0; i < blocks.size(); i++) {
                Object item = blocks.get(i);
                if (item != null && item instanceof WifiConfigBlock) {
                    // The cast holds because WifiConfigBlock.createView returns a WifiConfigView.
                    // For enabled false the commit container is disabled and the progress bar and
                    // mask are shown.
                    WifiConfigView commitBarHost = (WifiConfigView) ((WifiConfigBlock) item).view;
                    boolean isLoading = !enabled;
                    commitBarHost.commitBar.getCommitContainer().setEnabled(!isLoading);
                    commitBarHost.commitBar.getProgressBar().setVisibility(isLoading ? View.VISIBLE : View.GONE);
                    commitBarHost.maskView.setVisibility(enabled ? View.GONE : View.VISIBLE);
                }
            }
        }
    }
}
