package com.meituan.android.hplus.ripper.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BlockManager {
    public List<BlockLifecycle> blocks = new ArrayList<BlockLifecycle>();
    public Map<String, Set<BlockLifecycle>> blocksByTag = new HashMap<String, Set<BlockLifecycle>>();
    public Set<String> tags = new HashSet<String>();
    public List<Object> events = new LinkedList<Object>();

    public final void addBlocks(List<BlockLifecycle> newBlocks) {
        // Every block is attached before any is added, so a failing attach leaves blocks
        // unchanged.
        for (BlockLifecycle block : newBlocks) {
            block.attach(this);
        }
        blocks.addAll(newBlocks);
    }

    public final void createAll() {
        // onCreate runs in insertion order.
        for (BlockLifecycle block : blocks) {
            block.onCreate();
        }
    }
}
