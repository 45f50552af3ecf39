/*
 * Holds a screen's blocks and shared collections. addBlocks links each Block2 back to this manager
 * before storing it, and createAll then calls onCreate on every stored block in the order they
 * were added.
 */
package com.meituan.android.hplus.ripper.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.meituan.android.hplus.ripper.layout.Layout;

public final class BlockManager {
    public List<Block2> blocks = new ArrayList<Block2>();
    public Map<String, Set<Block>> blocksByTag = new HashMap<String, Set<Block>>();
    public Set<String> tags = new HashSet<String>();
    public List<Object> events = new LinkedList<Object>();
    public Set<String> updatedKeys = new HashSet<String>();
    public List<Layout> layouts = new ArrayList<Layout>();

    public final void addBlocks(List<Block2> newBlocks) {
        for (Block2 block : newBlocks) {
            // Linking comes before adding, so each block already knows its manager by the time
            // createAll reaches it.
            block.setBlockManager(this);
        }
        blocks.addAll(newBlocks);
    }

    public final void createAll() {
        for (Block2 block : blocks) {
            block.onCreate();
        }
    }
}
