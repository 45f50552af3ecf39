/*
 * Joins a pull-to-refresh list screen to a presenter created lazily by getPresenter, which builds
 * it with createPresenter and attaches this fragment as its host once. Loading, data-to-item
 * conversion and item clicks are handed to the presenter. Item views come from this fragment's
 * createItemView and bindItem through a lazily built ItemAdapter. Most lifecycle callbacks only
 * call getPresenter so the presenter exists from onAttach onward; onStop is the one that calls
 * detachView.
 */
package com.meituan.hotel.lisper.list;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.meituan.hotel.lisper.list.imp.AdapterProvider;
import com.meituan.hotel.lisper.list.imp.ListPresenter;
import com.meituan.hotel.shutter.DataAdapter;
import com.meituan.hotel.shutter.DataLoader;
import com.meituan.hotel.shutter.PullRefreshListFragment;

import java.util.List;

public abstract class ListFragment<D, I, T> extends PullRefreshListFragment<D, I, T> implements
        AdapterProvider<I> {

    private ListPresenter<D, I> presenter;

    public abstract ListPresenter<D, I> createPresenter();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The presenter is created here, before onCreate, so createPresenter must work without a
        // view or saved state.
        getPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPresenter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getPresenter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getPresenter();
    }

    @Override
    public void onStart() {
        super.onStart();
        getPresenter();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPresenter();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPresenter();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The presenter is not attached again afterwards, since getPresenter attaches only when it
        // first creates the instance.
        getPresenter().detachView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPresenter();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getPresenter();
    }

    @Override
    protected final DataLoader<D> provideLoader() {
        // Overrides a superclass hook so the data loader comes from the presenter.
        return getPresenter().getLoader();
    }

    public abstract void bindItem(ItemAdapter.ItemViewHolder holder, I item);

    public abstract View createItemView(ViewGroup parent);

    protected static boolean shouldCacheItemViews() {
        return true;
    }

    protected static void onItemViewHolderCreated() {

    }

    @Override
    protected final List<I> toItems(D data) {
        // Each loaded result D is mapped to list items by the presenter's fetchItems.
        return getPresenter().fetchItems(data);
    }

    @Override
    public final DataAdapter<I> getAdapter() {
        // Built once and then reused, so every caller, getDataAdapter included, gets the same
        // instance.
        if (adapter == null) {
            adapter = new ItemAdapter<I>() {
                @Override
                public final int getItemViewType(int position) {
                    // Ensures the presenter exists whenever the list asks for a view type.
                    ListFragment.this.getPresenter();
                    // all items share a single view type
                    return 0;
                }

                @Override
                protected final View createItemView(ViewGroup parent) {
                    return ListFragment.this.createItemView(parent);
                }

                @Override
                protected final void onViewHolderCreated() {
                    ListFragment.onItemViewHolderCreated();
                }

                @Override
                protected final void bindItem(ItemViewHolder holder, I item) {
                    ListFragment.this.bindItem(holder, item);
                }

                @Override
                protected final boolean shouldCacheViews() {
                    return ListFragment.shouldCacheItemViews();
                }
            };
        }
        return adapter;
    }

    @Override
    public final boolean onItemClick(RecyclerView parent, View view, int position) {
        // The presenter's return value is passed through; BasePresenter returns false by default.
        return getPresenter().onItemClick(parent, view, position);
    }

    @Override
    public final void onItemSelected() {
        getPresenter();
    }

    @Override
    public final boolean setState(int state) {
        return super.setState(state);
    }

    @Override
    public final FragmentActivity getHostActivity() {
        // Null while the fragment is not attached to an activity.
        return getActivity();
    }

    @Override
    public final DataAdapter<I> getDataAdapter() {
        return getAdapter();
    }

    @SuppressWarnings("unchecked")
    public final ListPresenter<D, I> getPresenter() {
        if (presenter == null) {
            presenter = createPresenter();
            // Hands this fragment over as the ViewHost; it is an AdapterProvider, so presenters
            // may read its DataAdapter through getDataAdapter.
            presenter.attachView(this);
        }
        return presenter;
    }
}
