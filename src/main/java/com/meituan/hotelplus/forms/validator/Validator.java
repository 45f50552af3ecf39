/*
 * Binds a check to one form item; validate runs the subclass's checkValue against the target given
 * at construction.
 */
package com.meituan.hotelplus.forms.validator;

import com.meituan.hotelplus.forms.FormItem;

public abstract class Validator<T extends FormItem> {
    protected T target;

    public Validator(T target) {
        this.target = target;
    }

    protected abstract boolean checkValue(T target);

    public final boolean validate(){
        return checkValue(target);
    }
}
