/*
 * Vertical form that draws a divider between its children when the theme sets formsFormDivider.
 */
package com.meituan.hotelplus.forms.form;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.meituan.hotelplus.forms.R;

public class DefaultForm extends FormLayout {
    private int dividerResId;

    public DefaultForm(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected final void setupLayout(Context context) {
        super.setupLayout(context);
        // This overload reads from the context's theme, not from the view's XML attributes; index
        // 0 below is formsFormDivider, the array's only entry.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(new int[]{R.attr.formsFormDivider});
        try {
            this.dividerResId = obtainStyledAttributes.getResourceId(0, 0);
        } finally {
            obtainStyledAttributes.recycle();
        }
        // A resource id of 0 means the attribute is unset, so no divider is configured.
        Drawable drawable = this.dividerResId == 0 ? null : ContextCompat.getDrawable(context, this.dividerResId);
        if (drawable != null) {
            setDividerDrawable(drawable);
            // Dividers are drawn only between children.
            setShowDividers(SHOW_DIVIDER_MIDDLE);
        }
    }
}
