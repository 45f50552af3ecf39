/*
 * Tests two pieces of the linear layout code: ViewCache, which stores views under a block plus a
 * bundle's recycle_count and returns them for the same key, and how LinearLayoutBinder creates
 * views when its placeholder source yields nothing. Both run under Robolectric, so plain Views and
 * a LinearLayout can be built from the test application.
 */
package com.meituan.android.hplus.ripper.layout.linear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.meituan.android.hplus.ripper.block.Block;
import com.meituan.android.hplus.ripper.block.BlockManager;
import com.meituan.android.hplus.ripper.layout.ViewSource;
import com.meituan.android.hplus.ripper.view.ViewFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewCacheTest {

    /**
     * Builds a fresh Bundle on every call. Lookups therefore have to match on the stored count,
     * not on the Bundle instance: the copy(1) used for lookup is a different object from the
     * copy(1) used when caching.
     */
    static Bundle copy(int index) {
        Bundle bundle = new Bundle();
        bundle.putInt("recycle_count", index);
        return bundle;
    }

    @Test
    public void viewsAreFoundByRecycleCountAndNullOnlyMatchesNull() {
        Block block = new Block() {
            @Override
            public ViewFactory getViewFactory() {
                return null;
            }
        };
        View single = new View(RuntimeEnvironment.getApplication());
        View first = new View(RuntimeEnvironment.getApplication());
        View second = new View(RuntimeEnvironment.getApplication());
        ViewCache cache = new ViewCache();
        cache.cacheView(block, copy(0), first);
        cache.cacheView(block, copy(1), second);

        assertSame(second, cache.obtainView(block, copy(1)));
        assertSame(first, cache.obtainView(block, copy(0)));
        // No view is cached under a null bundle yet, so the null key misses even though two views
        // are stored for the same block.
        assertNull(cache.obtainView(block, null));

        cache.cacheView(block, null, single);
        assertSame(single, cache.obtainView(block, null));
        assertSame(block, cache.findLocation(second).block);
    }

    @Test
    public void aMissingTrailingPlaceholderIsSkipped() {
        LinearLayoutBinder binder = new LinearLayoutBinder();
        binder.setContainer(new LinearLayout(RuntimeEnvironment.getApplication()));
        binder.setBlockGroup(new BlockManager());
        // With flags at 2 and a placeholder source whose getView returns null, the assertion below
        // expects createViews to add nothing to the container.
        binder.flags = 2;
        binder.placeholderSource = new ViewSource() {
            @Override
            public View getView() {
                return null;
            }
        };
        binder.createViews();
        assertEquals(0, binder.getContainer().getChildCount());
    }
}
