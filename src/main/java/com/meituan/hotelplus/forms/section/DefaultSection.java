/*
 * Section that draws a divider before, between and after its children, taken from the
 * formsSectionDivider theme attribute.
 */
package com.meituan.hotelplus.forms.section;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.meituan.hotelplus.forms.R;

public class DefaultSection extends Section {

    private int dividerResId;

    public DefaultSection(Context context) {
        super(context);
    }

    public DefaultSection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void readAttributes(Context context, AttributeSet attrs){
        super.readAttributes(context, attrs);

        // The one-entry attribute array is resolved against the context's theme, not the view's
        // XML attributes, so the divider id sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.formsSectionDivider});
        try {
            dividerResId = a.getResourceId(0, 0);
        } finally {
            a.recycle(); // Do not forget it
        }
    }

    @Override
    protected final void setupLayout(Context context){
        super.setupLayout(context);

        // Only the attributes constructor calls readAttributes, so a DefaultSection built in code
        // keeps dividerResId 0 and gets no divider.
        Drawable divider = dividerResId == 0 ? null : ContextCompat.getDrawable(context, dividerResId);
        if(divider != null) {
            setDividerDrawable(divider);
            setShowDividers(SHOW_DIVIDER_BEGINNING | SHOW_DIVIDER_MIDDLE | SHOW_DIVIDER_END);
        }
    }
}
