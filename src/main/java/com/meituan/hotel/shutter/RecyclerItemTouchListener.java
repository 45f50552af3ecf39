/*
 * Turns raw touches on a RecyclerView into item taps and long presses. A GestureDetector watches
 * each event that the RecyclerView offers for interception. On a single tap or a long press, it
 * finds the child under the finger and hands that child's adapter position to the listener.
 */
package com.meituan.hotel.shutter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
    OnItemClickListener listener;
    private GestureDetector gestureDetector;

    public interface OnItemClickListener {
        boolean onItemClick(RecyclerView recyclerView, View view, int position);

        void onItemLongPress(int position);
    }

    public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, OnItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onSingleTapUp(MotionEvent motionEvent) {
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                // The tap is not consumed when findChildViewUnder finds no child for the event
                // coordinates or no listener is set.
                if (child == null || RecyclerItemTouchListener.this.listener == null) {
                    return false;
                }
                // getChildAdapterPosition can return RecyclerView.NO_POSITION while the child's
                // adapter position is not yet known. The listener's return value decides whether
                // the tap counts as consumed.
                return RecyclerItemTouchListener.this.listener.onItemClick(recyclerView, child, recyclerView.getChildAdapterPosition(child));
            }

            @Override
            public final void onLongPress(MotionEvent motionEvent) {
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (child != null && RecyclerItemTouchListener.this.listener != null) {
                    RecyclerItemTouchListener.this.listener.onItemLongPress(recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // A true result from the detector, as when onItemClick returns true on tap-up, makes the
        // RecyclerView intercept the gesture; onTouchEvent below then does nothing with it.
        return this.gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public final void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
