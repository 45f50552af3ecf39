package com.meituan.android.hplus.ripper.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Creates a certain View.
 */
public interface ViewFactory {

    /**
     * @param parent parent view
     * @return the created view
     */
    View createView(ViewGroup parent);

    /**
     * Takes no arguments.
     */
    void recycle();

    /**
     * Both methods are called without a parent view.
     */
    int getItemType();

    /**
     * Refreshes the created view from its current data.
     */
    void update();
}
