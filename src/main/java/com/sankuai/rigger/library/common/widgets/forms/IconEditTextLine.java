/*
 * Extends EditTextLine with an icon image. The drawable is read from the lineIcon XML attribute,
 * the icon view is bound from the layout, and the drawable is applied together with the label. The
 * icon also joins the line's key-value interface under the key "icon", alongside the parent's
 * keys.
 */
package com.sankuai.rigger.library.common.widgets.forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.meituan.hotelplus.forms.line.EditTextLine;
import com.sankuai.rigger.library.R;

import java.util.List;

/**
 * Form Line with Icon
 */
public class IconEditTextLine extends EditTextLine {
  public IconEditTextLine(Context context) {
    super(context);
  }

  public IconEditTextLine(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ImageView getIconView() {
    return iconView;
  }

  @Override
  public int getLayoutRes() {
    return R.layout.cbox_forms_icon_edit_text_line;
  }

  protected Drawable iconDrawable;

  @Override
  public final void readAttributes(final Context context, final AttributeSet attrs) {
    super.readAttributes(context, attrs);

    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconEditTextLine, 0, 0);
    try {
      // The TypedArray is recycled in finally, so it is released even if reading throws.
      iconDrawable = a.getDrawable(R.styleable.IconEditTextLine_lineIcon);
    } finally {
      a.recycle();
    }
  }

  protected ImageView iconView;

  @Override
  public final void bindViews(final Context context) {
    super.bindViews(context);

    iconView = (ImageView) findViewById(R.id.forms_icon);
  }

  @Override
  public final void applyLabel(final Context context) {
    super.applyLabel(context);

    // The drawable is null when lineIcon is absent, which leaves the icon view empty.
    iconView.setImageDrawable(iconDrawable);
  }

  @Override
  public List<String> getKeys() {
    List<String> keys = super.getKeys();
    keys.add("icon");
    return keys;
  }

  @Override
  public final Object getValue(String key) {
    Object value = null;
    // A switch on a null String throws NullPointerException, so keys must be non-null. Keys other
    // than "icon" go to the parent.
    switch (key) {
      case "icon":
        value = iconView.getDrawable();
        break;
      default:
        value = super.getValue(key);
        break;
    }
    return value;
  }

  @Override
  public final void setValue(String key, Object value) {
    switch (key) {
      case "icon":
        // Values that are not Drawables, including null, are ignored, so this key cannot clear the
        // icon.
        if (value instanceof Drawable) {
          iconView.setImageDrawable((Drawable) value);
        }
        break;
      default:
        super.setValue(key, value);
        break;
    }
  }

  public void setOnClickIconListener(OnClickListener clickListener) {
    iconView.setOnClickListener(clickListener);
  }
}
