/*
 * Callback receiving whether a validation passed as one boolean.
 */
package com.meituan.hotelplus.forms.validator;

public interface ValidatorListener {
    void onValidated(boolean valid);
}
