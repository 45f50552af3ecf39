/*
 * Base horizontal bar with a commit text view. The constructor reads the commitText and form
 * attributes, then inflates the subclass's layout into the bar itself; onFinishInflate binds the
 * text view and applies the commit text.
 */
package com.meituan.hotelplus.forms.commitbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meituan.hotelplus.forms.R;

import java.util.ArrayList;
import java.util.List;

public abstract class CommitBar extends LinearLayout {
    protected TextView commitView;
    protected String commitText;
    protected int formResId;

    protected abstract int getLayoutRes();

    public CommitBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.CommitBar, 0, 0);
        try {
            this.commitText = obtainStyledAttributes.getString(R.styleable.CommitBar_commitText);
            // A missing form attribute gives 0.
            this.formResId = obtainStyledAttributes.getResourceId(R.styleable.CommitBar_form, 0);
        } finally {
            obtainStyledAttributes.recycle();
        }
        setOrientation(HORIZONTAL);
        // getLayoutRes is called from this constructor, before the subclass's own field
        // initializers run.
        inflate(context, getLayoutRes(), this);
    }

    public TextView getCommitView() {
        return this.commitView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews(getContext());
        Object obj = this.commitText;
        String str = "commit";
        switch (str) {
            case "commit":
                // A null commitText fails this check, so the layout's own text is kept.
                if (obj instanceof CharSequence) {
                    this.commitView.setText((CharSequence) obj);
                    return;
                }
                return;
            default:
                return;
        }
    }

    protected void bindViews(Context context) {
        this.commitView = (TextView) findViewById(R.id.forms_commit);
    }

    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        // A fresh list is built on each call, so callers may add to it without touching other
        // results.
        keys.add("commit");
        return keys;
    }
}
