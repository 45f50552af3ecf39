/*
 * Maps RecyclerView scroll states onto FpsStatisticsManager's scroll start and end calls, and can
 * attach itself to a view that it is given only as an Object.
 */
package com.meituan.android.common.performance;

import android.support.v7.widget.RecyclerView;

import com.meituan.android.common.performance.statistics.fps.FpsStatisticsManager;

/**
 * RecyclerView counterpart of ListViewOnScrollerListener: a drag or fling starts frame counting,
 * the idle state ends it.
 */
public class RecyclerviewOnScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // DRAGGING and SETTLING both call statisticsScrollStart, so a drag that turns into a fling
        // calls it twice before the single end call at IDLE.
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                FpsStatisticsManager.getInstance().statisticsScrollEnd();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                FpsStatisticsManager.getInstance().statisticsScrollStart();
                break;
        }
    }

    /**
     * Objects that are not a RecyclerView are ignored.
     */
    public void setOnScrollerListener(Object recyclerView) {
        // The instanceof check also rejects null.
        if (recyclerView instanceof RecyclerView) {
            ((RecyclerView) recyclerView).addOnScrollListener(this);
        }
    }
}
