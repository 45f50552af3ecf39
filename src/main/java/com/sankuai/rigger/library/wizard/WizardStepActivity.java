/*
 * Base class for the wizard steps, all sharing one layout with an image, an optional checkbox and
 * a main button. onCreate asks the subclass whether it has a checkbox, finds the views, sets the
 * checkbox visibility and calls setupViews last. The base setupViews fills the image, checkbox
 * text and button text from the abstract getters. Subclasses call it first and then attach their
 * own listeners.
 */
package com.sankuai.rigger.library.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.activity.ToolbarActivity;

public abstract class WizardStepActivity extends ToolbarActivity {
    protected ImageView imageView;
    protected CheckBox checkBox;
    protected TextView mainButton;
    protected boolean checkboxVisible;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved once, so visibility here and the text in setupViews both use the same answer.
        checkboxVisible = hasCheckbox();

        // 找到所有需要操作的Views
        imageView = (ImageView)findViewById(R.id.image_main);
        checkBox = (CheckBox)findViewById(R.id.checkbox);
        // When hidden, GONE removes the checkbox from the layout rather than leaving an empty gap.
        checkBox.setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);
        mainButton = (TextView)findViewById(R.id.btn_main);
        // Must come after the view lookups, because setupViews and its overrides dereference these
        // fields.
        setupViews();
    }

    @Override
    protected final int getContentLayoutId() {
        // Final, so every step uses this same layout and view ids.
        return R.layout.cbox_wizard_step_activity;
    }

    protected abstract int getAnimationResId();

    protected abstract boolean hasCheckbox();

    protected abstract String getCheckboxText();

    protected abstract String getButtonText();

    protected void setupViews() {
        // Subclasses that cast this drawable to AnimationDrawable need this resource to be an
        // animation.
        imageView.setImageResource(getAnimationResId());
        // The checkbox text is requested only for steps that show the box, so those without one
        // may return null.
        if (checkboxVisible) {
            checkBox.setText(getCheckboxText());
        }
        mainButton.setText(getButtonText());
    }
}
