/*
 * Base view factory for a DetailBlock. createView builds the Android view, creates its view model,
 * binds the view, and then asks the listener to rebind the presenter. block and listener are
 * assigned by the DetailBlock constructor, so they are null on a view used without one.
 */
package com.meituan.hotel.lisper.detail;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.meituan.android.hplus.ripper.view.ViewFactory;

public abstract class DetailView<VM extends DetailViewModel> implements ViewFactory {

    DetailBlock block;
    Listener listener;

    private VM viewModel;
    private ViewGroup container;
    public View view;

    public DetailPresenter getPresenter() {
        return block.presenter;
    }

    public final FragmentActivity getActivity() {
        return block.fragment.getActivity();
    }

    @Override
    public final View createView(final ViewGroup container) {
        view = onCreateView(container);
        // Replaces any view model that getViewModel created earlier, along with its flag.
        viewModel = createViewModel();
        this.container = container;
        // bindView is skipped when onCreateView returns null.
        if (view != null) {
            bindView(view);
        }
        // The listener ignores this call unless the block's fragment is added.
        if (listener != null) {
            listener.onUpdate();
        }
        return this.view;
    }

    public abstract VM createViewModel();

    public abstract View onCreateView(ViewGroup container);

    public abstract void bindView(View root);

    @Override
    public final void recycle() {
        // Resets any nonzero flag to zero. For example, ERROR (1) becomes 0, so a later update
        // does nothing until a flag is set again.
        if (viewModel != null && viewModel.getChangedFlag() != DetailViewModel.NO_DATA_CHANGED_FLAG) {
            viewModel.clearChangeFlag();
        }
    }

    /**
     * Rebinds only when the view model reports a change, then clears the flag.
     */
    @Override
    public final void update() {
        if (viewModel != null && viewModel.getChangedFlag() != DetailViewModel.NO_DATA_CHANGED_FLAG) {
            if (listener != null) {
                listener.onUpdate();
            }
            recycle();
        }
    }

    public final VM getViewModel() {
        // Creates one lazily when createView has not run yet.
        if (viewModel == null) {
            viewModel = createViewModel();
        }
        return viewModel;
    }

    @Override
    public final int getItemType() {
        // A block with no view counts as hidden.
        return view == null ? View.GONE : view.getVisibility();
    }

    public interface Listener {
        void onUpdate();
    }

}
