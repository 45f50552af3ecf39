/*
 * Test helpers that act on a Robolectric activity like a user. snackbarShows resolves a string and
 * searches the window's view tree for a snackbar text view showing it. pullDown drags a refresh
 * layout with synthetic touch events, lets its timers run and ends the spinner animation by hand.
 */
package com.sankuai.rigger.library.wizard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** What a user does and reads on a screen: pulls a list down, reads a snackbar. */
public final class Screen {
    private Screen() {
    }

    /**
     * Resolves the resource to its string, then searches from the decor view. Returns true only
     * when a snackbar text view shows exactly that text.
     */
    public static boolean snackbarShows(Activity activity, int resId) {
        return find(activity.getWindow().getDecorView(), activity.getString(resId));
    }

    /**
     * Drags a finger 400 px down a pull-to-refresh layout and lifts it. Robolectric runs the
     * spinner's animation without the draw pass that tells the view it ended, so that call is made
     * here, as a frame would.
     */
    public static void pullDown(ViewGroup refreshLayout) {
        // All events share one down time. The finger goes down at y 10, then moves in 10 px steps
        // from 20 to 410 with event times offset by y ms, and lifts at 410, a drag of 400 px.
        long time = SystemClock.uptimeMillis();
        float x = refreshLayout.getWidth() / 2f;
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 410; y += 10) {
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time + 420, MotionEvent.ACTION_UP, x, 410, 0));
        // One virtual second lets the layout's animation and refresh callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The spinner child is found by its simple class name and its onAnimationEnd is invoked by
        // reflection.
        for (int i = 0; i < refreshLayout.getChildCount(); i++) {
            if (refreshLayout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                ReflectionHelpers.callInstanceMethod(refreshLayout.getChildAt(i), "onAnimationEnd");
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search. A match needs the support snackbar_text id and equal text, so other text
     * views with the same words are ignored.
     */
    private static boolean find(View view, String text) {
        if (view instanceof TextView && view.getId() == android.support.design.R.id.snackbar_text
                && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
