/*
 * Base for a block that owns one presenter and one view, both built by the subclass factory
 * methods and wired together in the constructor. The fragment field is filled in later by
 * DetailFragment. The view's listener rebinds the presenter only while that fragment is attached.
 */
package com.meituan.hotel.lisper.detail;

import com.meituan.android.hplus.ripper.block.BlockManager;
import com.meituan.android.hplus.ripper.block.LifecycleBlock;
import com.meituan.android.hplus.ripper.model.ModelHub;
import com.meituan.android.hplus.ripper.view.ViewFactory;

public abstract class DetailBlock<P extends DetailPresenter, V extends DetailView> extends LifecycleBlock {

    DetailFragment fragment;
    ModelHub model;
    P presenter;
    public V view;
    private BlockManager manager;

    public DetailBlock(final ModelHub model) {
        this.model = model;
        // Both factories run inside this constructor, before any subclass field initializers, so
        // they must not read subclass fields.
        this.presenter = createPresenter();
        this.view = createView();

        // init presenter
        P presenter = this.presenter;
        presenter.block = this;
        // requireView reads block.view, so the view must exist and block must already be set; a
        // null view throws NullPointerException here.
        presenter.view = presenter.requireView();
        presenter.onInit();

        // init view
        this.view.block = this;
        this.view.listener = new DetailView.Listener() {
            @Override
            public void onUpdate() {
                P presenter = DetailBlock.this.presenter;
                DetailFragment fragment = presenter.block.fragment;
                // Until DetailFragment assigns fragment, or after the fragment is detached, update
                // requests are dropped.
                if (fragment != null && fragment.isAdded()) {
                    presenter.onBindView(presenter.view);
                }
            }
        };
    }

    @Override
    public final ViewFactory getViewFactory() {
        return view;
    }

    @Override
    public final void setBlockManager(BlockManager manager) {
        this.manager = manager;
    }

    public abstract P createPresenter();

    public abstract V createView();

}
