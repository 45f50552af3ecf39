/*
 * Text view that animates trailing dots while attached to a window. A runnable posted on a Handler
 * cycles through one, two and three dots and the bare text every 600 ms, reposting itself each
 * time. Attaching starts the cycle and detaching removes pending ticks.
 */
package com.meituan.hotel.shutter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class PointsLoopView extends AppCompatTextView {

    private Handler handler;
    private Runnable tickRunnable;


    int dotIndex = 0;
    private String baseText = "";

    //constructor
    public PointsLoopView(Context context) {
        super(context);
        init();
    }

    public PointsLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PointsLoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The text present at construction, such as one set from XML attributes, is the base; text
        // set later is overwritten on the next tick.
        baseText = getText().toString();
        // The width is still 0 before layout, so this requests 150 pixels.
        setWidth(getWidth() + 150);

        handler = new Handler();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // Keeps the index in 0..3, so ticks run ., .., ..., then the bare text; the index
                // persists across detach and reattach.
                dotIndex = dotIndex % 4;
                switch (dotIndex) {
                    case 0:
                        setText(String.format("%s.", baseText));
                        break;
                    case 1:
                        setText(String.format("%s..", baseText));
                        break;
                    case 2:
                        setText(String.format("%s...", baseText));
                        break;
                    default:
                        setText(baseText);
                        break;
                }

                dotIndex++;

                // Reposts itself after every tick until the view is detached or handler is null.
                if (handler != null) {
                    handler.postDelayed(tickRunnable, 600);
                }

            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.post(tickRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tickRunnable);
        super.onDetachedFromWindow();
    }

}
