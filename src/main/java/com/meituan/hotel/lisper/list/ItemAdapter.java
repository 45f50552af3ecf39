/*
 * Turns DataAdapter into a single-layout RecyclerView adapter whose subclasses supply only an item
 * view factory and a bind step. onCreateViewHolder wraps each new view in an ItemViewHolder. When
 * caching is on, that holder indexes every descendant that has an id once, so bindItem can fetch
 * child views through findView without walking the tree again.
 */
package com.meituan.hotel.lisper.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.meituan.hotel.shutter.DataAdapter;
import com.sankuai.model.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ItemAdapter<M> extends DataAdapter<M> {

    protected abstract View createItemView(ViewGroup parent);

    protected abstract void bindItem(ItemViewHolder holder, M item);

    protected boolean shouldCacheViews() {
        return true;
    }

    protected void onViewHolderCreated() {

    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder vh = new ItemViewHolder(createItemView(parent), shouldCacheViews());
        onViewHolderCreated();
        return vh;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left unbound.
        if (holder != null && holder instanceof ItemViewHolder) {
            bindItem((ItemViewHolder) holder, getItem(position));
        }
    }

    @Override
    public final void setItems(List<M> items) {
        // Null or empty input becomes a fresh list; otherwise the caller's list itself is kept, so
        // later changes to it are seen by the adapter.
        this.items = CollectionUtils.isEmpty(items) ? new ArrayList<M>() : items;
        notifyDataSetChanged();
    }

    public static final class ItemViewHolder extends RecyclerView.ViewHolder {

        private HashMap<Integer, View> viewCache;

        public ItemViewHolder(View v, boolean cacheViews) {
            super(v);
            if (cacheViews) {
                if (viewCache == null) {
                    viewCache = new HashMap<>();
                }
                cacheViews(v);
            }
        }

        @SuppressWarnings("unchecked")
        public final <T extends View> T findView(int resId) {
            // Views with an id absent from the cache, such as ones added after the holder was
            // built, fall back to findViewById.
            if (viewCache != null && !viewCache.keySet().isEmpty() && viewCache.containsKey(resId)) {
                return (T) viewCache.get(resId);
            }
            return (T) itemView.findViewById(resId);
        }

        private void cacheViews(View v) {
            if (v != null) {
                if (v.getId() != View.NO_ID) {
                    // Ids are visited depth-first from the root, so with duplicate ids the last
                    // view visited keeps the entry.
                    viewCache.put(v.getId(), v);
                }
                if (v instanceof ViewGroup) {
                    ViewGroup g = (ViewGroup) v;
                    for (int i = 0; i < g.getChildCount(); i++) {
                        cacheViews(g.getChildAt(i));
                    }
                }
            }
        }
    }
}
