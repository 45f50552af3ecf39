package com.meituan.hotelplus.forms;

import com.meituan.hotelplus.forms.form.FormLayout;
import com.meituan.hotelplus.forms.section.Section;
import com.meituan.hotelplus.forms.validator.Validator;

import java.util.List;

/**
 * A part of a form (line, section or the form itself): it has validators, reports the failed
 * ones, and knows its enclosing section and form.
 */
public interface FormItem {
    List<Validator> getValidators();

    List<Validator> getInvalidValidators();

    Section getSection();

    FormLayout getForm();
}
