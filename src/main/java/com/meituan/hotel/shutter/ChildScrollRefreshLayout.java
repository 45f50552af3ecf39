/*
 * Pull-to-refresh layout that stops intercepting a gesture once it has moved sideways past the
 * touch slop, and asks a caller-supplied callback whether the child can still scroll up.
 */
package com.meituan.hotel.shutter;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public final class ChildScrollRefreshLayout extends SwipeRefreshLayout {

    private ChildScrollUpCallback scrollUpListener;
    private float downX;
    private int touchSlop;


    public ChildScrollRefreshLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public final void setOnChildScrollUpListener(ChildScrollUpCallback listener) {
        this.scrollUpListener = listener;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down X is the reference for the horizontal distance checked on each later
                // move.
                MotionEvent currentDown = MotionEvent.obtain(event);
                downX = currentDown.getX();
                currentDown.recycle();
                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = event.getX();
                // Example: slop 16, down at x=100 and a move to x=120 give 20 > 16, so this
                // gesture is not intercepted; within the slop, SwipeRefreshLayout decides.
                float xDiff = Math.abs(currentX - downX);
                // leave horizontal drags to the children
                if (xDiff > touchSlop) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public final boolean canChildScrollUp() {
        // With no callback set this reports false, so SwipeRefreshLayout treats the child as
        // already at its top.
        return scrollUpListener != null && scrollUpListener.canChildScrollUp();
    }

    public interface ChildScrollUpCallback {
        boolean canChildScrollUp();
    }

}
