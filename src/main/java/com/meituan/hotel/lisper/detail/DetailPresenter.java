/*
 * Base presenter bound to one DetailBlock, whose constructor sets block and view and then calls
 * onInit. The accessors reach the model and fragment through that block, so getActivity and
 * getFragment need the fragment that DetailFragment assigns.
 */
package com.meituan.hotel.lisper.detail;

import android.support.v4.app.FragmentActivity;

import com.meituan.android.hplus.ripper.model.ModelHub;

public abstract class DetailPresenter<V extends DetailView> {

    public V view;

    protected DetailBlock block;


    public abstract void onInit();

    public void refresh() {
        onBindView(view);
    }

    @SuppressWarnings("unchecked")
    final V requireView() {
        DetailView blockView = this.block.view;
        if (blockView == null) {
            throw new NullPointerException();
        }
        return (V) blockView;
    }

    public void onBindView(V view) {

    }

    public final ModelHub getModel() {
        return block.model;
    }

    public final FragmentActivity getActivity() {
        return block.fragment.getActivity();
    }

    public final DetailFragment getFragment() {
        return block.fragment;
    }


}
