/*
 * Vertical LinearLayout that acts as a form and validates it. A form either checks its own
 * validators or, when it has none, gathers the failed validators of its direct line and section
 * children. It finds its enclosing section and form by walking up the view parents, and it passes
 * a validator listener to its direct sections.
 */
package com.meituan.hotelplus.forms.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.meituan.hotelplus.forms.FormItem;
import com.meituan.hotelplus.forms.line.FormLineView;
import com.meituan.hotelplus.forms.section.Section;
import com.meituan.hotelplus.forms.validator.Validator;
import com.meituan.hotelplus.forms.validator.ValidatorListener;

import java.util.ArrayList;
import java.util.List;

public class FormLayout extends LinearLayout implements FormItem {
    protected List<Validator> validators = new ArrayList<>();

    public FormLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // setupLayout runs from this constructor, so an override executes before its subclass's
        // field initializers.
        setupLayout(context);
    }

    protected void setupLayout(Context context) {
        setOrientation(VERTICAL);
    }

    public int getSectionCount() {
        return getChildCount();
    }

    /**
     * Uses the form's own validators when set, otherwise collects the failed validators of the child lines and sections.
     */
    public final List<Validator> getFailedValidators() {
        List<Validator> failed = new ArrayList<>();
        // The form's own validators take precedence: when that list is non-empty, child lines and
        // sections are not consulted at all.
        if (this.validators != null && !this.validators.isEmpty()) {
            for (Validator validator : this.validators) {
                if (!validator.validate()) {
                    failed.add(validator);
                }
            }
        } else {
            int childCount = getChildCount();
            // Only direct children are checked here, and any other view type contributes nothing.
            for (int i = 0; i < childCount; i++) {
                View childAt = getChildAt(i);
                List<Validator> childFailed;
                if (childAt instanceof FormLineView) {
                    childFailed = ((FormLineView) childAt).getInvalidValidators();
                } else if (childAt instanceof Section) {
                    childFailed = ((Section) childAt).getInvalidValidators();
                } else {
                    childFailed = null;
                }
                if (childFailed != null) {
                    failed.addAll(childFailed);
                }
            }
        }
        return failed;
    }

    public void setValidators(List<Validator> list) {
        // A null or empty list is ignored, so once validators are set, this method cannot clear
        // them.
        if (list != null && !list.isEmpty()) {
            this.validators = list;
        }
    }

    @Override
    public List<Validator> getValidators() {
        return this.validators;
    }

    @Override
    public List<Validator> getInvalidValidators() {
        return getFailedValidators();
    }

    /**
     * The nearest Section around this form, or null.
     */
    @Override
    public Section getSection() {
        // Starts at the parent and returns the first Section met while walking up.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof Section) {
                return (Section) parent;
            }
        }
        return null;
    }

    /**
     * The nearest FormLayout around this one, or null.
     */
    @Override
    public FormLayout getForm() {
        // The walk starts at the parent, so this form is never its own result; a form nested in
        // another returns the outer one.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof FormLayout) {
                return (FormLayout) parent;
            }
        }
        return null;
    }

    public void setValidatorListener(ValidatorListener validatorListener) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            // Only direct Section children get the listener; lines placed straight in the form do
            // not.
            if (childAt instanceof Section) {
                ((Section) childAt).setValidatorListener(validatorListener);
            }
        }
    }
}
