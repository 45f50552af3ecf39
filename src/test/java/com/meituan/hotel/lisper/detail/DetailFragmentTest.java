/*
 * Builds a DetailFragment holding one block whose request answers from a worker thread, and checks
 * how fragment, block, presenter, view and request work together. The block's view is added to the
 * fragment root. A dispatched request reaches the presenter's observer on the main thread. A
 * repeat request is dropped while one is pending. Pushed data arrives without a request. The view
 * is rebound only after the view model is marked changed. Replies held while the host is stopped
 * arrive on restart. The helpers commit the fragment with commitNow and idle the main looper, so
 * setup and queued deliveries have run before the assertions.
 */
package com.meituan.hotel.lisper.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meituan.android.hplus.ripper.block.Block2;
import com.meituan.android.hplus.ripper.model.ModelHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;

@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {

    /** Answers from a worker thread, as the HiLink requests do. */
    public static class EchoRequest extends DetailRequest<String> {
        int started;

        public EchoRequest(String key, DetailBlock block) {
            super(key, block);
        }

        @Override
        public void startRequestData(final Bundle args) {
            // Counts starts so the tests can tell a dropped request from a started one.
            started++;
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    // avoidStateLoss is applied to this worker-thread observable, yet the observer
                    // still sees the value on the main thread, as the first test checks.
                    Observable.just("echo:" + args.getString("q"))
                            .compose(EchoRequest.this.<String>avoidStateLoss())
                            .subscribe(new Action1<String>() {
                                @Override
                                public void call(String value) {
                                    notifyData(value);
                                }
                            });
                }
            });
            worker.start();
            try {
                // Joining makes startRequestData return only after the worker's subscription has
                // run, so whatever it queued is ready for the next idle of the main looper.
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class EchoView extends DetailView<DetailViewModel> {
        TextView text;

        @Override
        public DetailViewModel createViewModel() {
            return new DetailViewModel();
        }

        @Override
        public View onCreateView(ViewGroup container) {
            return new TextView(container.getContext());
        }

        @Override
        public void bindView(View root) {
            text = (TextView) root;
        }
    }

    /**
     * received and onMain record each delivered value and whether it arrived on the main looper;
     * binds counts onBindView calls.
     */
    public static class EchoPresenter extends DetailPresenter<EchoView> {
        EchoRequest request;
        final List<Object> received = new ArrayList<>();
        final List<Boolean> onMain = new ArrayList<>();
        int binds;
        boolean markChanged;

        @Override
        public void onInit() {
            request = new EchoRequest("echo", block);
            // Registering the request under the key "echo" lets the dispatcher's "echo" requests
            // start it, and observe delivers whatever it notifies.
            getModel().register(request);
            getModel().observe("echo", block).subscribe(new Action1<Object>() {
                @Override
                public void call(Object value) {
                    received.add(value);
                    onMain.add(Looper.myLooper() == Looper.getMainLooper());
                    view.text.setText(String.valueOf(value));
                    // With markChanged set, every delivered value flags the whole view model as
                    // changed; the update test relies on this to get a rebind.
                    if (markChanged) {
                        view.getViewModel().setChangedFlag(DetailViewModel.UPDATE_ALL_FLAG);
                    }
                }
            });
        }

        @Override
        public void onBindView(EchoView view) {
            binds++;
        }
    }

    public static class EchoBlock extends DetailBlock<EchoPresenter, EchoView> {
        public EchoBlock(ModelHub hub) {
            super(hub);
        }

        @Override
        public EchoPresenter createPresenter() {
            return new EchoPresenter();
        }

        @Override
        public EchoView createView() {
            return new EchoView();
        }
    }

    public static class EchoFragment extends DetailFragment {
        EchoBlock block;

        @Override
        public List<Block2> getBlocks() {
            // The block is kept on the fragment so tests can reach its presenter and view.
            block = new EchoBlock(getEventDispatcher());
            return Collections.<Block2>singletonList(block);
        }
    }

    static EchoFragment startFragment() {
        return addFragment(Robolectric.buildActivity(FragmentActivity.class).setup().get());
    }

    static EchoFragment addFragment(FragmentActivity activity) {
        EchoFragment fragment = new EchoFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idling runs whatever the fragment setup posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    static void request(EchoFragment fragment, String q) {
        Bundle args = new Bundle();
        args.putString("q", q);
        fragment.getEventDispatcher().dispatchRequest("echo", args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blockViewIsLaidOutAndRequestReachesObserverOnMainThread() {
        EchoFragment fragment = startFragment();
        EchoBlock block = fragment.block;
        // The root holds exactly the block's view, and the presenter has bound once during setup.
        assertEquals(1, fragment.getRootView().getChildCount());
        assertSame(block.view.view, fragment.getRootView().getChildAt(0));
        assertEquals(1, block.presenter.binds);

        request(fragment, "hello");

        assertEquals(Collections.<Object>singletonList("echo:hello"), block.presenter.received);
        // The value was produced on the worker thread but reaches the observer on the main thread.
        assertEquals(Collections.singletonList(true), block.presenter.onMain);
        assertEquals("echo:hello", block.view.text.getText().toString());
    }

    @Test
    public void requestWhileKeyIsPendingIsDroppedUntilValueIsDelivered() {
        EchoFragment fragment = startFragment();
        EchoPresenter presenter = fragment.block.presenter;
        Bundle args = new Bundle();
        // The two dispatches have no idle between them, so the second arrives while the first
        // reply is still queued and only one start happens.
        fragment.getEventDispatcher().dispatchRequest("echo", args);
        fragment.getEventDispatcher().dispatchRequest("echo", args);
        assertEquals(1, presenter.request.started);

        // Idling delivers the first reply, echo:null from the empty bundle, and clears the pending
        // state. The next request then starts again, giving two starts and two values.
        shadowOf(Looper.getMainLooper()).idle();
        request(fragment, "again");
        assertEquals(2, presenter.request.started);
        assertEquals(2, presenter.received.size());
    }

    @Test
    public void notifyWithoutRequestIsDelivered() {
        EchoFragment fragment = startFragment();
        // notifyData with no preceding dispatch still reaches the observer once the looper runs.
        fragment.block.presenter.request.notifyData("pushed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.<Object>singletonList("pushed"), fragment.block.presenter.received);
    }

    @Test
    public void updateRebindsOnlyWhenViewModelChanged() {
        EchoFragment fragment = startFragment();
        EchoPresenter presenter = fragment.block.presenter;
        request(fragment, "a");
        // The first reply leaves the view model unchanged, so there is no bind beyond the one from
        // setup.
        assertEquals(1, presenter.binds);

        presenter.markChanged = true;
        request(fragment, "b");
        assertEquals(2, presenter.binds);
        // After the rebind the changed flag is back to its unchanged value.
        assertEquals(DetailViewModel.NO_DATA_CHANGED_FLAG, fragment.block.view.getViewModel().getChangedFlag());
    }

    @Test
    public void replyWhileStoppedWaitsForRestart() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        EchoFragment fragment = addFragment(controller.get());
        // The host is stopped before the request, so the reply is produced but held rather than
        // delivered.
        controller.pause().stop();
        request(fragment, "later");
        assertEquals(Collections.emptyList(), fragment.block.presenter.received);

        // Restarting the host and idling the looper releases the held value.
        controller.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.<Object>singletonList("echo:later"), fragment.block.presenter.received);
    }
}
