/*
 * Hosts the blocks supplied by getBlocks, registers them with a lazily created BlockManager, and
 * lays out their views through a LinearLayoutBinder inside the root view. onActivityCreated gives
 * each DetailBlock this fragment, adds all blocks, and calls createAll. It then subscribes to
 * "create_view" and "update_view" on the ModelHub before calling releaseCreateView. Each lifecycle
 * callback calls super first and then forwards to every registered block in list order.
 */
package com.meituan.hotel.lisper.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.meituan.android.hplus.ripper.block.Block2;
import com.meituan.android.hplus.ripper.block.BlockManager;
import com.meituan.android.hplus.ripper.layout.Layout;
import com.meituan.android.hplus.ripper.model.ModelHub;
import com.meituan.android.hplus.ripper.layout.linear.LinearLayoutBinder;
import com.meituan.hotel.lisper.LisperResources;
import com.meituan.hotel.shutter.ContentFragment;
import com.sankuai.model.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public abstract class DetailFragment extends ContentFragment {

    private BlockManager blockManager;
    private Layout layoutManager;
    private ModelHub eventDispatcher;

    public abstract List<Block2> getBlocks();

    @Override
    public int getLayoutId() {
        return LisperResources.Layout.layout_common_fragment_ripper_base;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final BlockManager blockManager = getBlockManager();
        List<Block2> blocks = getBlocks();
        // An empty result is replaced with a fresh list, so addBlocks always receives a list.
        if (CollectionUtils.isEmpty(blocks)) {
            blocks = new ArrayList<>();
        } else {
            for (int i = 0; i < blocks.size(); i++) {
                Block2 block = blocks.get(i);
                // Null entries and entries that are not a DetailBlock are still passed to
                // addBlocks. Only DetailBlock entries get the fragment reference that their
                // presenter and listener read.
                if (block == null || !(block instanceof DetailBlock)) {
                    continue;
                }
                ((DetailBlock) block).fragment = this;
            }
        }
        blockManager.addBlocks(blocks);

        getBlockManager().createAll();

        getEventDispatcher().observe("create_view").subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // The container is bound to the root view on the first create_view event and kept
                // after that.
                if (getLayoutManager().getContainer() == null) {
                    getLayoutManager().setContainer(getRootView());
                }
                // Only a null payload builds the views; any other payload only makes sure the
                // container is set.
                if (o == null) {
                    getLayoutManager().createViews();
                }
            }
        });
        getEventDispatcher().observe("update_view").subscribe(new Action1<Object>() {
            @Override
            public void call(Object arg) {
                // A null payload updates every block, a Block2 payload updates only that block,
                // and any other payload is ignored.
                if (arg == null) {
                    getLayoutManager().updateAll();
                } else if (arg instanceof Block2) {
                    Block2 b = (Block2) arg;
                    getLayoutManager().updateBlock(b);
                }
            }
        });

        // Must stay after both subscribe calls so that their handlers are registered when it runs.
        getEventDispatcher().releaseCreateView();
    }

    @Override
    public void onContentCreated(final View content, Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {
        super.onStart();
        for (Block2 b : getBlockManager().blocks) {
            b.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (Block2 b : getBlockManager().blocks) {
            b.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (Block2 b : getBlockManager().blocks) {
            b.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (Block2 b : getBlockManager().blocks) {
            b.onStop();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Block2 b : getBlockManager().blocks) {
            b.onDestroy();
        }
    }

    /**
     * Skips entries that are not a DetailBlock. The default refresh calls onBindView on the
     * presenter's view without checking whether the fragment is added.
     */
    public final void refreshBlocks() {
        List<Block2> blocks = getBlockManager().blocks;
        if (!CollectionUtils.isEmpty(blocks)) {
            for (int i = 0; i < blocks.size(); i++) {
                Object b = blocks.get(i);
                if (b != null && b instanceof DetailBlock) {
                    ((DetailBlock) b).presenter.refresh();
                }
            }
        }
    }

    /**
     * Created on first use and given the same BlockManager that holds the blocks added in
     * onActivityCreated.
     */
    protected final Layout getLayoutManager() {
        if (null == layoutManager) {
            layoutManager = new LinearLayoutBinder();
            layoutManager.setBlockGroup(getBlockManager());
        }
        return layoutManager;
    }

    protected final ModelHub getEventDispatcher() {
        if (null == eventDispatcher) {
            eventDispatcher = new ModelHub();
        }
        return eventDispatcher;
    }

    protected final BlockManager getBlockManager() {
        if (null == blockManager) {
            blockManager = new BlockManager();
        }
        return blockManager;
    }

    /**
     * The cast means the layout from getLayoutId must have a LinearLayout root; any other root
     * throws ClassCastException.
     */
    public LinearLayout getRootView() {
        return (LinearLayout) content;
    }

}
