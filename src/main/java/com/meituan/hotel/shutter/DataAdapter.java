/*
 * Base RecyclerView adapter that keeps its items in a list and replaces them wholesale with a full
 * refresh.
 */
package com.meituan.hotel.shutter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class DataAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<T> items = new ArrayList<>();

    protected DataAdapter() {
    }

    public final List<T> getItems() {
        // Returns a copy, so callers cannot change the adapter's list through it.
        return new ArrayList<>(items);
    }

    public void setItems(List<T> items) {
        // Copies into the existing list, so the caller's list stays separate; null just clears it.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public final T getItem(int position) {
        return items.get(position);
    }
}
