/*
 * Tests that LifecycleBinder holds a block's items until the block starts, passes them while it
 * runs, and completes the stream at destroy, dropping later items. Also tests that BlockManager
 * attaches every added block in order and moves each one to CREATE.
 */
package com.meituan.android.hplus.ripper.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meituan.android.hplus.ripper.view.ViewFactory;
import com.trello.rxlifecycle.ActivityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

@RunWith(RobolectricTestRunner.class)
public class LifecycleBinderTest {

    /**
     * A minimal concrete block. Lifecycle events come only from the LifecycleBlock methods the
     * tests call.
     */
    static class PlainBlock extends LifecycleBlock {
        @Override
        public ViewFactory getViewFactory() {
            return null;
        }

        @Override
        public void setBlockManager(BlockManager manager) {
        }
    }

    final List<Object> received = new ArrayList<>();
    /**
     * Set by onCompleted. An error fails the test instead, by throwing from onError.
     */
    final boolean[] completed = new boolean[1];

    @SuppressWarnings("unchecked")
    void bind(Observable<String> source, LifecycleBlock block) {
        // Every item and the completion are recorded, so the tests can check both what arrived and
        // when the stream ended.
        source.compose(new LifecycleBinder(block)).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                received.add(o);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable t) {
                throw new AssertionError(t);
            }
        }, new Action0() {
            @Override
            public void call() {
                completed[0] = true;
            }
        });
    }

    static void idle() {
        // Each check follows idle, so anything handed over through the main looper has run before
        // it is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void itemsAreHeldUntilStartAndEndAtDestroy() {
        PlainBlock block = new PlainBlock();
        block.onCreate();
        PublishSubject<String> source = PublishSubject.create();
        bind(source, block);

        // Sent after create but before start, so it must still be held.
        source.onNext("early");
        idle();
        assertEquals(Collections.emptyList(), received);

        // Starting the block releases the held "early" item.
        block.onStart();
        idle();
        assertEquals(Collections.<Object>singletonList("early"), received);

        block.onResume();
        source.onNext("running");
        idle();
        assertEquals(Arrays.<Object>asList("early", "running"), received);

        // After destroy the stream completes, and "late" is never delivered.
        block.onDestroy();
        source.onNext("late");
        idle();
        assertTrue(completed[0]);
        assertEquals(2, received.size());
    }

    @Test
    public void managerAttachesAndCreatesEveryBlock() {
        final List<String> calls = new ArrayList<>();
        BlockManager manager = new BlockManager();
        List<Block2> blocks = new ArrayList<>();
        for (final String name : Arrays.asList("a", "b")) {
            blocks.add(new PlainBlock() {
                @Override
                public void setBlockManager(BlockManager m) {
                    calls.add("attach " + name);
                }
            });
        }
        // addBlocks and then createAll attach the blocks in list order and leave each block's
        // lifecycle subject at CREATE.
        manager.addBlocks(blocks);
        manager.createAll();
        assertEquals(Arrays.asList("attach a", "attach b"), calls);
        assertEquals(blocks, manager.blocks);
        for (Block2 block : blocks) {
            assertEquals(ActivityEvent.CREATE, ((LifecycleBlock) block).lifecycleSubject.getValue());
        }
    }
}
