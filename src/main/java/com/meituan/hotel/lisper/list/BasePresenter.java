/*
 * Gives list presenters a stored host: attachView keeps the view host as an AdapterProvider,
 * getHost returns it or throws, and getHostActivity goes through it, while detach and item clicks
 * default to doing nothing.
 */
package com.meituan.hotel.lisper.list;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.meituan.hotel.lisper.list.imp.AdapterProvider;
import com.meituan.hotel.lisper.list.imp.ListPresenter;
import com.meituan.hotel.lisper.list.imp.ViewHost;

public abstract class BasePresenter<D, I> implements ListPresenter {

    private AdapterProvider<I> host;

    @SuppressWarnings("unchecked")
    @Override
    public final void attachView(ViewHost provider) {
        // The provider must also be an AdapterProvider, or this unchecked cast throws
        // ClassCastException.
        this.host = (AdapterProvider) provider;
    }

    @Override
    public void detachView() {

    }

    @Override
    public boolean onItemClick(RecyclerView parent, View view, int position) {
        return false;
    }

    public final AdapterProvider<I> getHost() {
        if (host != null) {
            return host;
        } else {
            throw new NullPointerException();
        }
    }

    @Override
    public final FragmentActivity getHostActivity() {
        return getHost().getHostActivity();
    }
}
