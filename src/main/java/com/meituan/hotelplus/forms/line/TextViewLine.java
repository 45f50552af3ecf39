/*
 * Form line that shows read-only text in a TextView, styled by XML attributes. readAttributes
 * stores the text, color, line limit and ellipsis mode in fields, and applyLabel copies them onto
 * the field view that bindViews finds. Through string keys, getValue reads the view's current
 * state and setValue changes it, with unknown keys passed to the superclass.
 */
package com.meituan.hotelplus.forms.line;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.meituan.hotelplus.forms.R;

import java.util.List;

public class TextViewLine extends FormLineView {
    protected TextUtils.TruncateAt ellipsize;
    protected TextView fieldView;
    protected int maxLines;
    protected String text;
    protected ColorStateList textColor;

    public TextViewLine(Context context) {
        super(context);
        this.maxLines = Integer.MAX_VALUE;
        // Integer.MAX_VALUE lines means no limit; fieldView must already be bound when
        // super(context) returns.
        this.fieldView.setMaxLines(this.maxLines);
        this.fieldView.setEllipsize(this.ellipsize);
        if (this.textColor != null) {
            this.fieldView.setTextColor(this.textColor);
        }
    }

    public TextViewLine(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TextView getFieldView() {
        return this.fieldView;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.forms_text_view_line;
    }

    @Override
    public void readAttributes(Context context, AttributeSet attributeSet) {
        super.readAttributes(context, attributeSet);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.TextViewLine, 0, 0);
        try {
            this.text = obtainStyledAttributes.getString(R.styleable.TextViewLine_lineText);
            // getColorStateList returns null when the attribute is absent, and applyLabel then
            // keeps the layout's own color.
            this.textColor = obtainStyledAttributes.getColorStateList(R.styleable.TextViewLine_lineTextColor);
            this.maxLines = obtainStyledAttributes.getInt(R.styleable.TextViewLine_lineMaxLines, Integer.MAX_VALUE);
            // Values 1 to 4 pick START, MIDDLE, END and MARQUEE; 0, which is the default, or any
            // other value leaves the ellipsize field unchanged.
            switch (obtainStyledAttributes.getInt(R.styleable.TextViewLine_lineEllipsize, 0)) {
                case 1:
                    this.ellipsize = TextUtils.TruncateAt.START;
                    break;
                case 2:
                    this.ellipsize = TextUtils.TruncateAt.MIDDLE;
                    break;
                case 3:
                    this.ellipsize = TextUtils.TruncateAt.END;
                    break;
                case 4:
                    this.ellipsize = TextUtils.TruncateAt.MARQUEE;
                    break;
            }
        } finally {
            obtainStyledAttributes.recycle();
        }
    }

    @Override
    public void bindViews(Context context) {
        super.bindViews(context);
        this.fieldView = (TextView) findViewById(R.id.forms_field);
    }

    @Override
    public void applyLabel(Context context) {
        super.applyLabel(context);
        this.fieldView.setText(this.text);
        this.fieldView.setMaxLines(this.maxLines);
        // A null ellipsize turns ellipsizing off on the view.
        this.fieldView.setEllipsize(this.ellipsize);
        if (this.textColor != null) {
            this.fieldView.setTextColor(this.textColor);
        }
    }

    @Override
    public List<String> getKeys() {
        List<String> keys = super.getKeys();
        // These four keys join the superclass's key list, and each has a matching case in getValue
        // and setValue.
        keys.add("field");
        keys.add("maxLines");
        keys.add("ellipsize");
        keys.add("textColor");
        return keys;
    }

    @Override
    public Object getValue(String str) {
        switch (str) {
            case "field":
                // Values come from the view, not the fields, so they reflect any setValue made
                // after applyLabel.
                return this.fieldView.getText();
            case "maxLines":
                return this.fieldView.getMaxLines();
            case "ellipsize":
                return this.fieldView.getEllipsize();
            case "textColor":
                return this.fieldView.getTextColors();
            default:
                return super.getValue(str);
        }
    }

    @Override
    public void setValue(String str, Object obj) {
        switch (str) {
            case "field":
                // A value of the wrong type for its key is ignored without error; for example,
                // setValue("maxLines", 3L) changes nothing because a Long is not an Integer.
                if (obj instanceof CharSequence) {
                    this.fieldView.setText((CharSequence) obj);
                    return;
                }
                return;
            case "maxLines":
                if (obj instanceof Integer) {
                    // setValue changes only the view; the text, maxLines, ellipsize and textColor
                    // fields keep their attribute values, so a later applyLabel restores those
                    // values.
                    this.fieldView.setMaxLines((Integer) obj);
                    return;
                }
                return;
            case "ellipsize":
                if (obj instanceof TextUtils.TruncateAt) {
                    this.fieldView.setEllipsize((TextUtils.TruncateAt) obj);
                    return;
                }
                return;
            case "textColor":
                if (obj instanceof ColorStateList) {
                    this.fieldView.setTextColor((ColorStateList) obj);
                    return;
                }
                return;
            default:
                super.setValue(str, obj);
                return;
        }
    }
}
