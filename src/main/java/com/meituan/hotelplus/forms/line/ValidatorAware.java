/*
 * Lets a form part receive the listener that hears validation results.
 */
package com.meituan.hotelplus.forms.line;

import com.meituan.hotelplus.forms.validator.ValidatorListener;

public interface ValidatorAware {
    void setValidatorListener(ValidatorListener validatorListener);
}
