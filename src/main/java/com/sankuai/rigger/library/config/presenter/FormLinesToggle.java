/*
 * Toggle listener that switches a form block between open and closed. When activated, it gives the
 * target labels the normal label colour, shows the given lines and shows the line's own label.
 * When deactivated, it gives them the theme primary colour, hides the lines through
 * WifiListPresenter.hideLines and makes the label invisible.
 */
package com.sankuai.rigger.library.config.presenter;

import android.view.View;
import android.widget.TextView;

import com.meituan.hotelplus.forms.line.FormLineView;
import com.meituan.hotelplus.forms.section.Section;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.utils.LabelColorUtils;
import com.sankuai.rigger.library.common.widgets.forms.IconTextViewLine;

import java.util.List;

/**
 * 切换指定的 FormLines
 */
public final class FormLinesToggle implements WifiListPresenter.ToggleListener {
    final WifiListPresenter presenter;
    final IconTextViewLine line;
    final List colorTargets;
    final Section lineSection;
    final List lineList;

    public FormLinesToggle(WifiListPresenter presenter, IconTextViewLine line, List colorTargets, Section lineSection, List lineList) {
        this.presenter = presenter;
        this.line = line;
        this.colorTargets = colorTargets;
        this.lineSection = lineSection;
        this.lineList = lineList;
    }

    @Override
    public final void onToggle(boolean isActivated) {
        TextView labelView = line.getLabelView();

        if (isActivated) {
            LabelColorUtils.setLabelColors(colorTargets, R.color.cbox_forms_text_label);
            // Lines are shown only when both lineSection and lineList are non-null, the same rule
            // hideLines applies. Every element of the raw lineList must be a FormLineView, or the
            // loop throws ClassCastException.
            if (null != lineSection && null != lineList) {
                for (FormLineView formLine : (List<FormLineView>) lineList) {
                    formLine.setVisibility(View.VISIBLE);
                }
            }
            if (null != labelView) {
                labelView.setVisibility(View.VISIBLE);
            }
        } else {
            LabelColorUtils.setLabelColors(colorTargets, R.color.rigger_theme_primary);
            WifiListPresenter.hideLines(lineSection, lineList);
            if (null != labelView) {
                // INVISIBLE rather than GONE keeps the label's space, so the line's layout does
                // not shift when the block closes.
                labelView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
