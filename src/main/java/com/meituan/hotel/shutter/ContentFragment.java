/*
 * Wraps a subclass layout, chosen by getLayoutId, inside a common FrameLayout container, and hands
 * the inflated content to onContentCreated once the activity is created.
 */
package com.meituan.hotel.shutter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class ContentFragment extends RxLifecycleFragment {

    protected View content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container layout's root must be a FrameLayout, or this cast fails.
        FrameLayout group = (FrameLayout) inflater.inflate(R.layout.layout_common_fragment_container_base,
                container, false);
        // Inflated against the container for its layout params but attached separately by addView.
        content = inflater.inflate(getLayoutId(), group, false);
        group.addView(content);
        return group;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (content != null) {
            onContentCreated(content, savedInstanceState);
        }
    }

    public abstract int getLayoutId();

    public abstract void onContentCreated(View view, Bundle savedInstanceState);
}
