/*
 * Checks that BlockingQueueCache calls its callback once per add that takes it past a set limit,
 * never calls it with no limit or a limit of 0, and that getAllData and removeData empty it.
 */
package com.meituan.android.common.performance.cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockingQueueCacheTest {

    @Test
    public void limitNotifiesOnlyPastItAndReadingDrains() {
        final int[] notified = new int[1];
        // The callback only counts how many times the limit was passed.
        BlockingQueueCache<String> cache = new BlockingQueueCache<>(() -> notified[0]++);
        for (String s : new String[] {"a", "b", "c", "d"}) {
            cache.addData(s);
        }
        // no limit set: never notified
        assertEquals(0, notified[0]);

        // With limit 5, the cache reaches 5 after "e" without a call. "f" (6) and "g" (7) each
        // trigger one call, giving 2.
        cache.setLimit(5);
        cache.addData("e");
        assertEquals(0, notified[0]);
        cache.addData("f");
        cache.addData("g");
        assertEquals(2, notified[0]);

        List<String> out = new ArrayList<>();
        cache.getAllData(out);
        assertEquals(7, out.size());
        assertEquals(0, cache.size());

        // A limit of 0 acts like no limit: seven adds leave the count at 2.
        cache.setLimit(0);
        for (int i = 0; i < 7; i++) {
            cache.addData("x" + i);
        }
        assertEquals(2, notified[0]);
        cache.removeData();
        assertEquals(0, cache.size());
    }
}
