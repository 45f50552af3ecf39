/*
 * Translates touch positions from the list, which counts header rows, into data indices before
 * passing clicks and long presses to the fragment.
 */
package com.meituan.hotel.shutter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

final class ListItemListener implements RecyclerItemTouchListener.OnItemClickListener {

    final RecyclerFragment fragment;

    ListItemListener(RecyclerFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final boolean onItemClick(RecyclerView parent, View view, int position) {
        if (fragment.adapter != null) {
            // Example: with 2 headers, position 5 maps to item 3; positions 0 and 1 give negatives
            // and footer rows give indices past the end, so both are ignored.
            int ip = position - fragment.wrapper.getHeaderCount();
            if (ip >= 0 && ip < fragment.adapter.getItemCount()) {
                return fragment.onItemClick(parent, view, ip);
            }
        }
        return false;
    }

    @Override
    public final void onItemLongPress(int position) {
        if (fragment.adapter != null) {
            int ip = position - fragment.wrapper.getHeaderCount();
            if (ip >= 0 && ip < fragment.adapter.getItemCount()) {
                fragment.onItemSelected();
            }
        }
    }
}
