package com.sankuai.rigger.library.common.utils;

import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.meituan.hotelplus.forms.line.FormLineView;

import java.util.List;

/**
 * FormLineView Label Color Transform
 */
public final class LabelColorUtils {
  /**
   * A null view, or a view with no label view, is skipped. The color is passed through
   * ContextCompat.getColor with the view's context.
   */
  public static void setLabelColor(final FormLineView formLineView, final int color) {
    if (formLineView != null) {
      TextView labelView = formLineView.getLabelView();
      if (labelView != null) {
        labelView.setTextColor(ContextCompat.getColor(formLineView.getContext(), color));
      }
    }
  }

  /**
   * A null list does nothing, and null entries are skipped by setLabelColor.
   */
  public static void setLabelColors(final List<FormLineView> formLineViews, final int color) {
    if (formLineViews != null) {
      for (FormLineView formLineView : formLineViews) {
        setLabelColor(formLineView, color);
      }
    }
  }
}
