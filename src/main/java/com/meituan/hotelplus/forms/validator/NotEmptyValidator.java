/*
 * Fails when an EditTextLine's "field" value is null or empty text.
 */
package com.meituan.hotelplus.forms.validator;

import android.text.TextUtils;

import com.meituan.hotelplus.forms.FormItem;
import com.meituan.hotelplus.forms.line.EditTextLine;

public final class NotEmptyValidator extends Validator {

    @Override
    protected final boolean checkValue(FormItem target) {
        // Extending the raw Validator makes the parameter a FormItem, hence the casts back to
        // EditTextLine and CharSequence.
        return !TextUtils.isEmpty((CharSequence) ((EditTextLine) target).getValue("field"));
    }

    public NotEmptyValidator(EditTextLine target) {
        super(target);
    }

}
