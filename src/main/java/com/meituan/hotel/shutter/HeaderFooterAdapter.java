package com.meituan.hotel.shutter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Puts header views before and footer views after the wrapped adapter's positions. Example with 2
 * headers, wrapped.a() == 5 and 1 footer: a() returns 8, position 6 maps to wrapped position 4,
 * and position 7 maps to footers.keyAt(0).
 */
public final class HeaderFooterAdapter extends RecyclerView.a<RecyclerView.v> {
    private RecyclerView.c dataObserver = new RecyclerView.c() {
        @Override // android.support.v7.widget.RecyclerView.c
        public final void a() {
            super.a();
            // the wrapped adapter changed, so notify this adapter's observers
            HeaderFooterAdapter.this.a.a();
        }
    };
    private SparseArray<View> footers = new SparseArray<>();
    private SparseArray<View> headers = new SparseArray<>();
    private final RecyclerView.a wrapped;

    public HeaderFooterAdapter(RecyclerView.a aVar) {
        this.wrapped = aVar;
    }

    /**
     * The keys of headers and footers act as view types for those positions.
     */
    @Override // android.support.v7.widget.RecyclerView.a
    public final int a(int i) {
        if (i < getHeaderCount()) {
            return this.headers.keyAt(i);
        }
        // The header offset is removed before the position is passed to the wrapped adapter.
        int headerCount = i - getHeaderCount();
        if (headerCount < this.wrapped.a()) {
            return this.wrapped.a(headerCount);
        }
        return this.footers.keyAt(headerCount - this.wrapped.a());
    }

    /**
     * View types are split by range. Values of -1000 or less are footer keys, values from -999 to
     * -1 are header keys, and values of 0 or more go to the wrapped adapter. Header and footer
     * keys have to stay inside these ranges.
     */
    @Override // android.support.v7.widget.RecyclerView.a
    public final RecyclerView.v a(ViewGroup viewGroup, int i) {
        return i <= -1000 ? new HeaderFooterHolder(this.footers.get(i)) : i < 0 ? new HeaderFooterHolder(this.headers.get(i)) : this.wrapped.a(viewGroup, i);
    }

    /**
     * Only wrapped positions are bound. Header and footer holders get no binding, because their
     * views are passed in ready-made.
     */
    @Override // android.support.v7.widget.RecyclerView.a
    public final void a(RecyclerView.v vVar, int i) {
        int headerCount = i - getHeaderCount();
        if (headerCount >= 0) {
            if (this.wrapped != null && headerCount < this.wrapped.a()) {
                this.wrapped.a(vVar, headerCount);
            }
        }
    }

    /**
     * A null wrapped adapter counts as zero items.
     */
    @Override // android.support.v7.widget.RecyclerView.a
    public final int a() {
        if (this.wrapped != null) {
            return getHeaderCount() + getFooterCount() + this.wrapped.a();
        }
        return getHeaderCount() + getFooterCount();
    }

    public final int getHeaderCount() {
        return this.headers == null ? 0 : this.headers.size();
    }

    private int getFooterCount() {
        return this.footers == null ? 0 : this.footers.size();
    }

    /**
     * The observer is registered on attach and removed again on detach, so these two methods have
     * to stay paired.
     */
    @Override // android.support.v7.widget.RecyclerView.a
    public final void a(RecyclerView recyclerView) {
        super.a(recyclerView);
        if (this.wrapped != null) {
            this.wrapped.a(recyclerView);
            this.wrapped.a(this.dataObserver);
        }
    }

    @Override // android.support.v7.widget.RecyclerView.a
    public final void b(RecyclerView recyclerView) {
        super.b(recyclerView);
        if (this.wrapped != null) {
            this.wrapped.b(recyclerView);
            this.wrapped.b(this.dataObserver);
        }
    }

    private static final class HeaderFooterHolder extends RecyclerView.v {
        public HeaderFooterHolder(View view) {
            super(view);
        }
    }
}
