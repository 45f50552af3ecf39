/*
 * Wraps another RecyclerView adapter and shows fixed views above and below its items. Negative
 * view types stand for the extra views: types of at most -1000 pick a footer, types from -999 to
 * -1 pick a header, and types of zero and up go to the wrapped adapter. While attached to a
 * RecyclerView, this adapter listens to the wrapped one and refreshes itself when the wrapped
 * adapter reports a full change.
 */
package com.meituan.hotel.shutter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Puts header views before and footer views after the wrapped adapter's positions. Example with 2
 * headers, wrapped.getItemCount() == 5 and 1 footer: getItemCount() returns 8, position 6 maps to wrapped position 4,
 * and position 7 maps to footers.keyAt(0).
 */
public final class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Only onChanged is overridden, so range notifications from the wrapped adapter reach the base
     * class's empty methods and are not passed on.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public final void onChanged() {
            super.onChanged();
            // the wrapped adapter changed, so notify this adapter's observers
            HeaderFooterAdapter.this.notifyDataSetChanged();
        }
    };
    private SparseArray<View> footers = new SparseArray<>();
    private SparseArray<View> headers = new SparseArray<>();
    private final RecyclerView.Adapter wrapped;

    public HeaderFooterAdapter(RecyclerView.Adapter wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public final int getItemViewType(int position) {
        if (position < getHeaderCount()) {
            // SparseArray keeps its keys in ascending order, so headers appear in key order: with
            // keys -2 and -1, position 0 gets -2.
            return this.headers.keyAt(position);
        }
        int wrappedPosition = position - getHeaderCount();
        if (wrappedPosition < this.wrapped.getItemCount()) {
            return this.wrapped.getItemViewType(wrappedPosition);
        }
        return this.footers.keyAt(wrappedPosition - this.wrapped.getItemCount());
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Footer types are tested first because they are also below zero; a type of -1000 goes to
        // footers and -1 goes to headers.
        return viewType <= -1000 ? new HeaderFooterHolder(this.footers.get(viewType)) : viewType < 0 ? new HeaderFooterHolder(this.headers.get(viewType)) : this.wrapped.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int wrappedPosition = position - getHeaderCount();
        // Header and footer positions fall outside both checks, so their fixed views are never
        // bound.
        if (wrappedPosition >= 0) {
            if (this.wrapped != null && wrappedPosition < this.wrapped.getItemCount()) {
                this.wrapped.onBindViewHolder(holder, wrappedPosition);
            }
        }
    }

    @Override
    public final int getItemCount() {
        if (this.wrapped != null) {
            return getHeaderCount() + getFooterCount() + this.wrapped.getItemCount();
        }
        return getHeaderCount() + getFooterCount();
    }

    public final int getHeaderCount() {
        return this.headers == null ? 0 : this.headers.size();
    }

    private int getFooterCount() {
        return this.footers == null ? 0 : this.footers.size();
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (this.wrapped != null) {
            this.wrapped.onAttachedToRecyclerView(recyclerView);
            // The observer is registered only here and removed on detach, so wrapped changes are
            // followed only while attached.
            this.wrapped.registerAdapterDataObserver(this.dataObserver);
        }
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (this.wrapped != null) {
            this.wrapped.onDetachedFromRecyclerView(recyclerView);
            this.wrapped.unregisterAdapterDataObserver(this.dataObserver);
        }
    }

    private static final class HeaderFooterHolder extends RecyclerView.ViewHolder {
        public HeaderFooterHolder(View view) {
            super(view);
        }
    }
}
