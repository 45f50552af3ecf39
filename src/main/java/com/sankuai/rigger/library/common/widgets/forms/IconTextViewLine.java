/*
 * Extends TextViewLine with a main icon and a minor icon. They are read from the lineIcon and
 * lineMinorIcon XML attributes, bound from the forms_icon and forms_minor_icon views, and applied
 * together with the label. Both icons are exposed through the line's key-value interface as "icon"
 * and "minorIcon", and any other key is handled by the parent. Only the main icon has a setter for
 * a click listener.
 */
package com.sankuai.rigger.library.common.widgets.forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.meituan.hotelplus.forms.line.TextViewLine;
import com.sankuai.rigger.library.R;

import java.util.List;

public class IconTextViewLine extends TextViewLine {
    public IconTextViewLine(Context context) {
        super(context);
    }

    public IconTextViewLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView getIconView() {
        return iconView;
    }

    public ImageView getMinorIconView() {
        return minorIconView;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.cbox_forms_icon_text_view_line;
    }

    protected Drawable iconDrawable;
    protected Drawable minorIconDrawable;

    @Override
    public final void readAttributes(final Context context, final AttributeSet attrs) {
        super.readAttributes(context, attrs);

        final TypedArray a = context
                .obtainStyledAttributes(attrs, R.styleable.IconTextViewLine, 0, 0);
        // Either attribute may be absent, which gives a null drawable and an empty image view.
        try {
            iconDrawable = a.getDrawable(R.styleable.IconTextViewLine_lineIcon);
            minorIconDrawable = a.getDrawable(R.styleable.IconTextViewLine_lineMinorIcon);
        } finally {
            // Recycling in finally releases the TypedArray even if a lookup throws.
            a.recycle();
        }
    }

    protected ImageView iconView;
    protected ImageView minorIconView;

    @Override
    public final void bindViews(final Context context) {
        super.bindViews(context);

        iconView = (ImageView) findViewById(R.id.forms_icon);
        minorIconView = (ImageView) findViewById(R.id.forms_minor_icon);
    }

    @Override
    public final void applyLabel(final Context context) {
        super.applyLabel(context);

        iconView.setImageDrawable(iconDrawable);
        minorIconView.setImageDrawable(minorIconDrawable);
    }

    @Override
    public List<String> getKeys() {
        // Appends to the list the parent returns, so the result has two more keys than the
        // parent's, with "icon" before "minorIcon".
        List<String> keys = super.getKeys();
        keys.add("icon");
        keys.add("minorIcon");
        return keys;
    }

    @Override
    public final Object getValue(String key) {
        Object value = null;
        // A null key throws NullPointerException from the String switch.
        switch (key) {
            case "icon":
                value = iconView.getDrawable();
                break;
            case "minorIcon":
                value = minorIconView.getDrawable();
                break;
            default :
                value = super.getValue(key);
                break;
        }
        return value;
    }

    @Override
    public final void setValue(String key, Object value) {
        switch (key) {
            case "icon":
                // Values that are not Drawables, null included, are ignored, and the current image
                // stays in place.
                if (value instanceof Drawable) iconView.setImageDrawable((Drawable) value);
                break;
            case "minorIcon":
                if (value instanceof Drawable) minorIconView.setImageDrawable((Drawable) value);
                break;
            default :
                super.setValue(key, value);
                break;
        }
    }

    /**
     * The icon view is set in bindViews, so this must be called after bindViews has run.
     */
    public void setOnClickIconListener(OnClickListener clickListener) {
        iconView.setOnClickListener(clickListener);
    }
}
