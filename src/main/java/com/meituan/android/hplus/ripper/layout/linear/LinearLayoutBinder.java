/*
 * Lays out the blocks of a BlockManager as children of one LinearLayout and refreshes them when
 * data changes. createViews adds an optional placeholder and then the block's own view, once per
 * block or once per span of a ViewMetrics factory, and records both in a ViewCache under the block
 * and a recycle_count bundle. Each update re-runs factories, sets placeholder visibility from item
 * types, rebuilds the visible list and selects its first view. setContainer and setBlockGroup must
 * run before createViews, which reads both fields without null checks.
 */
package com.meituan.android.hplus.ripper.layout.linear;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.meituan.android.hplus.ripper.block.Block;
import com.meituan.android.hplus.ripper.block.BlockManager;
import com.meituan.android.hplus.ripper.debug.DebugLogger;
import com.meituan.android.hplus.ripper.layout.Layout;
import com.meituan.android.hplus.ripper.layout.ViewSource;
import com.meituan.android.hplus.ripper.view.ViewFactory;
import com.meituan.android.hplus.ripper.view.ViewMetrics;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class LinearLayoutBinder implements Layout {

    protected LinearLayout linearLayout;
    protected BlockManager blockGroup;
    /**
     * Bit 1 turns off selection handling and bit 2 appends one trailing placeholder in
     * createViews; for example, flags 3 does both.
     */
    protected int flags = 0;
    /**
     * When null, no placeholders are cached, so every placeholder lookup returns null.
     */
    protected ViewSource placeholderSource;
    protected ViewCache viewCache = new ViewCache();


    /**
     * Block view whose placeholder is currently hidden; that placeholder is restored before the
     * next selection.
     */
    private View selectedView;
    private List<View> visibleViews = new LinkedList<>();
    /**
     * Block views only, without placeholders, kept in the order they were added to the layout.
     */
    private List<View> allViews = new LinkedList<>();

    // 每个 block 先添加占位 view，再添加 block 自身的 view
    @Override
    public final void createViews() {
        List<? extends Block> blocks = blockGroup.blocks;
        int size = blocks.size();

        for (int i = 0; i < size; i++) {
            Block block = blocks.get(i);
            ViewFactory viewFactory = block.getViewFactory();
            // A ViewMetrics factory gives spanCount views for one block, each tagged with its
            // index. For example, spanCount 3 adds placeholder plus view for recycle_count 0, 1
            // and 2.
            if (viewFactory instanceof ViewMetrics) {
                int spanCount = ((ViewMetrics) viewFactory).getSpanCount();
                for (int j = 0; j < spanCount; j++) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("recycle_count", j);
                    if (placeholderSource != null) {
                        View placeholder = placeholderSource.getView();
                        // The placeholder is cached even when getView returns null, so a later
                        // lookup for this bundle finds an entry holding null.
                        viewCache.cacheAttachedView(block, bundle, placeholder);
                        if (placeholder != null) {
                            linearLayout.addView(placeholder);
                        }
                    }
                    View view = viewFactory.createView(linearLayout);
                    linearLayout.addView(view);
                    allViews.add(view);
                    viewCache.cacheView(block, bundle, view);
                }
            } else {
                // Without ViewMetrics, the block has one view cached under a null bundle, which
                // matches only another null bundle.
                if (placeholderSource != null) {
                    View placeholder = placeholderSource.getView();
                    viewCache.cacheAttachedView(block, null, placeholder);
                    if (placeholder != null) {
                        linearLayout.addView(placeholder);
                    }
                }
                View view = viewFactory.createView(linearLayout);
                linearLayout.addView(view);
                allViews.add(view);
                viewCache.cacheView(block, null, view);
            }
        }
        //add static placeholder
        if ((flags & 2) == 2) {
            if (placeholderSource != null) {
                View placeholder = placeholderSource.getView();
                if (placeholder != null) {
                    linearLayout.addView(placeholder);
                }
            }
        }
    }

    @Override
    public final void updateAll() {
        // Gathers the blocks tagged under each key changed since the last update; a block tagged
        // under two changed keys is added, and updated, twice.
        List<Block> blocks = new LinkedList<>();
        for (String key : blockGroup.updatedKeys) {
            Set<Block> concernedBlocks = blockGroup.blocksByTag.get(key);
            if (concernedBlocks != null) {
                blocks.addAll(concernedBlocks);
            }
        }
        // When no tagged block matches the changed keys, every block is refreshed instead.
        if (blocks.size() == 0) {
            DebugLogger.warn("no concern block, update all");
            blocks = new LinkedList<Block>(blockGroup.blocks);
        } else {
            // This drops every key-to-block tag made through ModelHub.observe, not just the
            // matched ones, while updatedKeys is left as is.
            blockGroup.blocksByTag.clear();
            DebugLogger.log("concern block", blocks);
        }
        int size = blocks.size();
        for (int i = 0; i < size; i++) {
            updateBlockViews(blocks.get(i));
        }
        // Updates may have changed visibility, so the visible list is rebuilt before a new first
        // view is picked.
        refreshVisibleViews();
        updateSelection();
    }

    @Override
    public final void updateBlock(Block block) {
        updateBlockViews(block);
        refreshVisibleViews();
        updateSelection();
    }


    @Override
    public final void setContainer(ViewGroup viewGroup) {
        // Any other container, null included, fails the instanceof test and throws.
        if (viewGroup instanceof LinearLayout) {
            linearLayout = (LinearLayout) viewGroup;
        } else {
            //let it crash
            throw new IllegalArgumentException("need a LinearLayout");
        }
    }

    @Override
    public final ViewGroup getContainer() {
        return linearLayout;
    }

    @Override
    public final void setBlockGroup(BlockManager blockGroup) {
        this.blockGroup = blockGroup;
        blockGroup.layouts.add(this);
    }

    private void updateBlockViews(Block block) {
        ViewFactory viewFactory = block.getViewFactory();
        if (viewFactory instanceof ViewMetrics) {
            ViewMetrics viewMetrics = (ViewMetrics) viewFactory;
            int spanCount = viewMetrics.getSpanCount();
            for (int i = 0; i < spanCount; i++) {
                //update placeholder
                Bundle bundle = new Bundle();
                bundle.putInt("recycle_count", i);
                viewCache.obtainView(block, bundle);
                viewFactory.update();
                View placeHolder = viewCache.obtainAttachedView(block, bundle);
                if (placeHolder != null) {
                    // The item type is masked with the view type and passed to setVisibility, so
                    // both act as visibility constants. For example, 8 & 8 gives GONE, and a view
                    // type of 0 always gives VISIBLE.
                    placeHolder.setVisibility(viewFactory.getItemType() & viewMetrics.getViewType());
                }
            }

        } else {
            viewCache.obtainView(block, null);
            View placeholder = viewCache.obtainAttachedView(block, null);
            viewFactory.update();
            if (placeholder != null) {
                placeholder.setVisibility(viewFactory.getItemType());
            }
        }
    }

    /**
     * Placeholders are not in allViews, and INVISIBLE and GONE views are skipped.
     */
    private void refreshVisibleViews() {
        visibleViews.clear();
        for (View view : allViews) {
            if (view.getVisibility() == View.VISIBLE) {
                visibleViews.add(view);
            }
        }
    }

    /**
     * Returns early, keeping the old selection and its hidden placeholder, when no view is
     * visible.
     */
    private void updateSelection() {
        if (visibleViews.size() == 0) {
            return;
        }
        // 标志位 1 表示不处理选中
        if ((flags & 1) == 1) {
            return;
        }
        if (selectedView != null) {
            //previous select deselect
            ViewCache.ViewLocation viewLocation = viewCache.findLocation(selectedView);
            if (viewLocation != null) {
                View placeholder = viewCache.obtainAttachedView(viewLocation.block, viewLocation.bundle);
                if (placeholder != null) {
                    //restore type
                    ViewFactory factory = viewLocation.block.getViewFactory();
                    // Restores the plain item type, without the ViewMetrics mask used in
                    // updateBlockViews.
                    placeholder.setVisibility(factory.getItemType());
                }
            }
        }
        //always select the first view
        selectedView = visibleViews.get(0);
        ViewCache.ViewLocation viewLocation = viewCache.findLocation(selectedView);
        if (viewLocation != null) {
            View placeholder = viewCache.obtainAttachedView(viewLocation.block, viewLocation.bundle);
            if (placeholder != null) {
                // view 占位隐藏
                placeholder.setVisibility(View.GONE);
            }
        }
    }


}
