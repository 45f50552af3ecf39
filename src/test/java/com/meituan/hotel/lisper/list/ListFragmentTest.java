/*
 * Mounts ListFragment and a bare RecyclerFragment in a Robolectric activity and checks how a
 * presenter's loader, the item adapter and the state views fit together. Screen supplies the
 * presenter and the item views. The presenter hands out a Loader whose onResult fills the list or
 * brings up the empty, error or progress view, and which counts load and cancel calls so each test
 * can see when the fragment asked for data. shown tells which state view is up by checking that a
 * view and its ancestors below the fragment root are all visible.
 */
package com.meituan.hotel.lisper.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meituan.hotel.lisper.list.imp.ListPresenter;
import com.meituan.hotel.shutter.CallbackDelegate;
import com.meituan.hotel.shutter.DataLoader;
import com.meituan.hotel.shutter.HeaderFooterAdapter;
import com.meituan.hotel.shutter.PointsLoopView;
import com.meituan.hotel.shutter.R;
import com.meituan.hotel.shutter.RecyclerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListFragmentTest {

    /** Counts loads and cancels. */
    static class Loader extends CallbackDelegate<List<String>> {
        int loads;
        int cancels;

        @Override
        public void load() {
            loads++;
        }

        @Override
        public void cancel() {
            cancels++;
        }
    }

    static class Presenter extends BasePresenter<List<String>, String> {
        final Loader loader = new Loader();
        int clicked = -1;

        @Override
        public DataLoader getLoader() {
            return loader;
        }

        @Override
        public List fetchItems(Object data) {
            // The loader's result is already the item list, so it is returned as is.
            return (List) data;
        }

        @Override
        public boolean onItemClick(RecyclerView parent, View view, int position) {
            clicked = position;
            // Returning true reports the click as handled.
            return true;
        }
    }

    public static class Screen extends ListFragment<List<String>, String, Object> {
        final Presenter presenter = new Presenter();

        @Override
        public ListPresenter<List<String>, String> createPresenter() {
            return presenter;
        }

        @Override
        public View createItemView(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setId(android.R.id.text1);
            // A fixed 60-pixel row height gives every row a known size, so a tap can be aimed at
            // the second row.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
            return view;
        }

        @Override
        public void bindItem(ItemAdapter.ItemViewHolder holder, String item) {
            holder.<TextView>findView(android.R.id.text1).setText(item);
        }
    }

    private FragmentActivity activity;
    private Screen screen;
    private Loader loader;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        screen = new Screen();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        loader = screen.presenter.loader;
    }

    /**
     * Stops before the fragment root, whose own visibility is not checked. An id missing from the
     * tree throws a NullPointerException on the first getVisibility call.
     */
    private boolean shown(int id) {
        View view = screen.getView().findViewById(id);
        for (View v = view; v != screen.getView(); v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void presenterLoaderFillsTheListAndGetsTheClicks() {
        // The fragment started one load when it was created.
        assertEquals(1, loader.loads);
        loader.onResult(Arrays.asList("a", "b", "c"), null);
        // Idling for 100 ms lets the posted result apply and the list lay out its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        RecyclerView list = screen.getRecyclerView();
        assertTrue(shown(android.R.id.list));
        assertFalse(shown(android.R.id.empty));
        assertTrue(list.getAdapter() instanceof HeaderFooterAdapter);
        assertEquals(3, list.getAdapter().getItemCount());
        View second = list.getChildAt(1);
        assertEquals("b", ((TextView) second).getText().toString());

        // Taps 5 pixels into the second row at its vertical middle; the presenter receives
        // position 1.
        tap(list, second.getX() + 5, second.getY() + second.getHeight() / 2f);
        assertEquals(1, screen.presenter.clicked);

        // Refreshing cancels the running load before starting another, giving one cancel and two
        // loads.
        screen.onRefresh();
        assertEquals(1, loader.cancels);
        assertEquals(2, loader.loads);
    }

    @Test
    public void statesFollowTheResults() {
        // before any result: the blank placeholder, no pull to refresh
        assertTrue(shown(R.id.internal_initial_empty_id));
        assertFalse(screen.getView().isEnabled());

        // An error with no data shows the error view and hides the list; refresh stays disabled.
        loader.onResult(null, new RuntimeException("offline"));
        assertTrue(shown(R.id.internal_error_empty_id));
        assertFalse(shown(android.R.id.list));
        assertFalse(screen.getView().isEnabled());

        // Tapping the error view retries: the progress view shows, the empty view hides and a
        // second load starts.
        screen.getErrorView().performClick();
        assertTrue(shown(R.id.internal_progress_container_id));
        assertFalse(shown(android.R.id.empty));
        assertEquals(2, loader.loads);

        // An empty list shows the default empty text and enables refresh.
        loader.onResult(Collections.<String>emptyList(), null);
        assertTrue(shown(R.id.internal_default_empty_id));
        assertEquals("暂无数据",
                ((TextView) screen.getView().findViewById(R.id.internal_default_empty_id)).getText().toString());
        assertTrue(screen.getView().isEnabled());

        // A null result with no error is shown the same way as an empty list.
        loader.onResult(null, null);
        assertTrue(shown(R.id.internal_default_empty_id));

        // the view is rebuilt while the blank placeholder is up
        screen.getAdapter();
        // State -1 is set before detach and attach, so the recreated view must come back with the
        // initial placeholder and neither the error nor the default empty view.
        screen.setState(-1);
        activity.getSupportFragmentManager().beginTransaction().detach(screen).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(screen).commitNow();
        assertTrue(shown(R.id.internal_initial_empty_id));
        assertFalse(shown(R.id.internal_error_empty_id));
        assertFalse(shown(R.id.internal_default_empty_id));

        // a result after the screen is gone is dropped
        activity.getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
        loader.onResult(Arrays.asList("late"), null);
        // A result delivered after removal leaves the adapter with no items.
        assertEquals(0, screen.getAdapter().getItemCount());
    }

    public static class Bare extends RecyclerFragment<String> {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new RecyclerView(getActivity());
        }

        @Override
        protected void onRetry() {
        }
    }

    @Test
    public void aBareRecyclerViewRootTakesStatesAndDotsAnimate() {
        Bare bare = new Bare();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bare).commitNow();
        // The root here is a plain RecyclerView with none of the state views, yet setState still
        // returns true and the root stays visible.
        assertTrue(bare.setState(1));
        assertEquals(View.VISIBLE, bare.getView().getVisibility());

        // Once the loop view is attached to the content view, a single idle of the main looper
        // shows one dot.
        PointsLoopView dots = new PointsLoopView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(dots);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".", dots.getText().toString());
    }
}
