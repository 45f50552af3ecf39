package com.meituan.hotel.shutter;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sankuai.model.CollectionUtils;

import java.util.List;

public abstract class PullRefreshListFragment<D, I, T> extends RecyclerFragment<I> implements SwipeRefreshLayout.OnRefreshListener, ChildScrollRefreshLayout.ChildScrollUpCallback {
    protected T pendingRequest;
    protected ChildScrollRefreshLayout refreshLayout;
    /**
     * Results that arrive once lifecycleState has reached DESTROY are dropped, so nothing touches
     * the views after teardown.
     */
    private LoadCallback<D> loadCallback = new LoadCallback<D>() {
        @Override
        public final void onResult(D d, Throwable th) {
            if (PullRefreshListFragment.this.lifecycleState.compareTo(StateFragment.LifecycleState.DESTROY) < 0) {
                if (th != null) {
                    // STATE_EMPTY_ERROR is set before deliver runs. deliver then returns early on
                    // error, so it stays, and it also disables pull-to-refresh.
                    PullRefreshListFragment.this.setState(STATE_EMPTY_ERROR);
                }
                PullRefreshListFragment.this.deliver(d, th);
            }
        }
    };
    private DataLoader<D> loader;

    /**
     * May return null. In that case onViewCreated starts no load and leaves the state untouched.
     */
    protected abstract DataLoader<D> provideLoader();

    /**
     * Called twice for one successful result, once for the empty check and once to fill the
     * adapter, so both calls should give equal lists.
     */
    protected abstract List<I> toItems(D d);

    /**
     * Returns the refresh layout as the fragment's root, with the view built by super inside it.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        this.refreshLayout = new ChildScrollRefreshLayout(getActivity());
        this.refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.refreshLayout.addView(view);
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setOnChildScrollUpListener(this);
        this.refreshLayout.setColorSchemeColors(Color.parseColor("#815CEB"));
        return this.refreshLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.loader = provideLoader();
        if (this.loader != null) {
            // The callback is set before load() so that a result delivered during load() is not
            // lost.
            this.loader.setCallback(this.loadCallback);
            this.loader.load();
        }
    }

    /**
     * pendingRequest is cleared and the spinner stopped even when the fragment is no longer added.
     * Only the state and adapter changes need isAdded().
     */
    public final void deliver(D d, Throwable th) {
        this.pendingRequest = null;
        this.refreshLayout.setRefreshing(false);
        if (isAdded()) {
            if (th != null) {
                return;
            }
            // A null result and an empty item list both lead to STATE_EMPTY.
            if (d == null || CollectionUtils.isEmpty(toItems(d))) {
                setState(STATE_EMPTY);
                return;
            }
            setState(STATE_NORMAL);
            setAdapter(getAdapter());
            this.adapter.setItems(toItems(d));
        }
    }

    @Override
    public boolean setState(int state) {
        // PROGRESS, EMPTY_ERROR and DEFAULT disable pull-to-refresh and every other state enables
        // it. This runs before super.setState.
        this.refreshLayout.setEnabled(
                !(state == STATE_PROGRESS || state == STATE_EMPTY_ERROR || state == STATE_DEFAULT));
        return super.setState(state);
    }

    @Override
    public final void onRefresh() {
        onRetry();
    }

    /**
     * Cancels the loader and loads again, only while the fragment is added and has a loader.
     */
    @Override
    protected final void onRetry() {
        if (isAdded() && this.loader != null) {
            this.loader.cancel();
            this.loader.load();
        }
    }

    /**
     * Returns true when findFirstVisibleItemPosition() is positive, when there is no child at index 0 (an
     * empty list counts here), or when that child's top is above 0. A missing RecyclerView or
     * layout manager, or one that is not a LinearLayoutManager, gives false.
     */
    @Override
    public boolean canChildScrollUp() {
        if (this.recyclerView == null) {
            return false;
        }
        RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return false;
        }
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() > 0
                    || this.recyclerView.getChildAt(0) == null
                    || this.recyclerView.getChildAt(0).getTop() < 0;
        }
        return false;
    }
}
