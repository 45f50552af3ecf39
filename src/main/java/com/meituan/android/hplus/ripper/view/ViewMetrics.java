/*
 * Declares two integer getters for a view's span count and view type.
 */
package com.meituan.android.hplus.ripper.view;

public interface ViewMetrics {

    int getSpanCount();

    int getViewType();
}
