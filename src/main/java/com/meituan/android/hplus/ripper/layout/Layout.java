/*
 * Contract for placing block views in a container. The container and block group are set first,
 * then views are created, then either one given block or all changed blocks are updated.
 */
package com.meituan.android.hplus.ripper.layout;

import android.view.ViewGroup;

import com.meituan.android.hplus.ripper.block.Block;
import com.meituan.android.hplus.ripper.block.BlockManager;

/**
 * view 布局，这个层级主要关注如何放置卡片，以及更新卡片的策略
 */
public interface Layout {
    void setContainer(ViewGroup viewGroup);

    void setBlockGroup(BlockManager blockGroup);

    void createViews();

    void updateBlock(Block block);

    void updateAll();

    ViewGroup getContainer();
}
