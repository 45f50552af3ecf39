/*
 * A presenter-side binder for AdapterProvider hosts that also decides whether an item click is
 * consumed.
 */
package com.meituan.hotel.lisper.list.imp;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface ListEventListener<I> extends ViewBinder<AdapterProvider> {

    boolean onItemClick(RecyclerView parent, View view, int position);
}
