/*
 * Data model tied to a DetailBlock that starts a request only while that block's fragment is set
 * and added; subclasses supply startRequestData. The no-argument onRequestData forwards a null
 * Bundle. avoidStateLoss wraps the block in a LifecycleBinder transformer.
 */
package com.meituan.hotel.lisper.detail;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.meituan.android.hplus.ripper.block.LifecycleBinder;
import com.meituan.android.hplus.ripper.model.DataModel;

import rx.Observable;

public abstract class DetailRequest<T> extends DataModel {

    private String mKey;
    private DetailBlock mRipperBlock;

    public DetailRequest(String key, DetailBlock ripperBlock) {
        super(key, ripperBlock);
        mKey = key;
        mRipperBlock = ripperBlock;
    }

    @Override
    public void onRequestData() {
        onRequestData(null);
    }

    @Override
    public void onRequestData(final Bundle args) {
        // Returns silently when the block is null, or its fragment is unset or not added, so
        // startRequestData is never called without an added fragment.
        if (mRipperBlock != null) {
            DetailFragment f = getRipperFragment();
            if (f != null && f.isAdded()) {
                startRequestData(args);
            }
        }
    }

    public abstract void startRequestData(Bundle args);

    public String getKey() {
        return mKey;
    }

    public DetailBlock getRipperBlock() {
        return mRipperBlock;
    }

    /**
     * Unlike onRequestData, this method does not check for a null block or fragment.
     */
    public FragmentActivity getActivity() {
        return mRipperBlock.fragment.getActivity();
    }

    public DetailFragment getRipperFragment() {
        return mRipperBlock.fragment;
    }

    protected Observable.Transformer<T, T> avoidStateLoss() {
        return new LifecycleBinder(mRipperBlock);
    }


}
