/*
 * Remembers, per block, the views created for it and separately the placeholders attached to them,
 * each as a list of view and bundle pairs. Lookups walk a block's list and return the first entry
 * whose bundle matches, so a duplicate entry for the same recycle_count hides later ones.
 * findLocation goes the other way, from a block view back to the block and bundle it was stored
 * under.
 */
package com.meituan.android.hplus.ripper.layout.linear;

import android.os.Bundle;
import android.view.View;

import com.meituan.android.hplus.ripper.block.Block;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ViewCache {

    /**
     * Filled by cacheView, and read by obtainView and findLocation.
     */
    private Map<Block, List<CachedView>> cachedViews = new HashMap<>();

    /**
     * Filled by cacheAttachedView, null views included; findLocation does not search these.
     */
    private Map<Block, List<CachedView>> attachedViews = new HashMap<>();

    public final void cacheView(Block block, Bundle bundle, View view) {
        if (cachedViews.get(block) == null) {
            cachedViews.put(block, new LinkedList<CachedView>());
        }
        cachedViews.get(block).add(new CachedView(view, bundle));
    }

    /**
     * Block and bundle returned by findLocation, which can be passed straight to
     * obtainAttachedView.
     */
    public static final class ViewLocation {
        public Block block;
        public Bundle bundle;
    }

    /**
     * 获取view
     *
     * @param block  key
     * @param bundle bundle
     * @return null if not found
     */
    public final View obtainView(Block block, Bundle bundle) {
        if (cachedViews.get(block) == null) {
            return null;
        }
        for (CachedView cachedView : cachedViews.get(block)) {
            if (cachedView.matches(bundle)) {
                return cachedView.view;
            }

        }
        return null;
    }

    public final ViewLocation findLocation(View view) {
        // Scans every block's list and compares by identity, not equals; it returns null for a
        // view that was never cached, such as a placeholder.
        for (Map.Entry<Block, List<CachedView>> listEntry : cachedViews.entrySet()) {
            for (CachedView cachedView : listEntry.getValue()) {
                if (cachedView.view == view) {
                    ViewLocation viewLocation = new ViewLocation();
                    viewLocation.block = listEntry.getKey();
                    viewLocation.bundle = cachedView.bundle;
                    return viewLocation;
                }
            }
        }
        return null;
    }

    public final void cacheAttachedView(Block block, Bundle bundle, View view) {
        if (attachedViews.get(block) == null) {
            attachedViews.put(block, new LinkedList<CachedView>());
        }
        attachedViews.get(block).add(new CachedView(view, bundle));
    }

    public final View obtainAttachedView(Block block, Bundle bundle) {
        if (attachedViews.get(block) == null) {
            return null;
        }
        for (CachedView cachedView : attachedViews.get(block)) {
            if (cachedView.matches(bundle)) {
                return cachedView.view;
            }

        }
        return null;
    }

    /**
     * A cached view and the bundle it was cached under.
     */
    static final class CachedView {
        final View view;
        final Bundle bundle;

        CachedView(View view, Bundle bundle) {
            this.view = view;
            this.bundle = bundle;
        }

        // null 只匹配 null，否则比较 recycle_count
        boolean matches(Bundle other) {
            if (bundle == null || other == null) {
                return bundle == other;
            }
            // Bundle.getInt returns 0 for a missing key, so a bundle without recycle_count matches
            // one that holds 0.
            return bundle.getInt("recycle_count") == other.getInt("recycle_count");
        }
    }

}
