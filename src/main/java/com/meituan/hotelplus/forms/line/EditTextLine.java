/*
 * Form line with an editable text field, configured from XML attributes and reconfigurable through
 * string keys. Attributes are read into fields, and applyLabel copies them onto the EditText and
 * installs one text watcher there. On each edit that watcher shows or hides a currency symbol,
 * runs the enclosing form's validation, reports the result to the validator listener, and then
 * forwards the event to any TextWatcher the caller set. getValue and setValue map keys such as
 * field, inputType and editTextHint onto the field view, and pass unknown keys to the superclass.
 */
package com.meituan.hotelplus.forms.line;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meituan.hotelplus.forms.R;
import com.meituan.hotelplus.forms.form.FormLayout;
import com.meituan.hotelplus.forms.validator.Validator;
import com.meituan.hotelplus.forms.validator.ValidatorListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditTextLine extends FormLineView implements ValidatorAware {
    protected int accentColor;
    protected EditText fieldView;
    protected String hint;
    protected String text;
    protected boolean currency;
    protected TextView currencyView;
    protected int inputType;
    protected int maxLength;
    protected ValidatorListener validatorListener;
    protected InputFilter[] inputFilters;
    protected TextWatcher textWatcher;

    public EditTextLine(Context context) {
        super(context);
        this.inputType = InputType.TYPE_CLASS_TEXT;
        // fieldView must already be bound when super(context) returns.
        this.fieldView.setInputType(this.inputType);
    }

    public EditTextLine(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public EditText getFieldView() {
        return this.fieldView;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.forms_edit_text_line;
    }

    @Override
    public void readAttributes(Context context, AttributeSet attributeSet) {
        super.readAttributes(context, attributeSet);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.EditTextLine, 0, 0);
        try {
            this.text = obtainStyledAttributes.getString(R.styleable.EditTextLine_lineText);
            this.hint = obtainStyledAttributes.getString(R.styleable.EditTextLine_lineHint);
            // Plain text is the default input type when the attribute is missing.
            this.inputType = obtainStyledAttributes.getInteger(R.styleable.EditTextLine_lineInputType, InputType.TYPE_CLASS_TEXT);
            // 0 means no length limit: setFilters then adds no LengthFilter.
            this.maxLength = obtainStyledAttributes.getInteger(R.styleable.EditTextLine_lineMaxLength, 0);
            this.currency = obtainStyledAttributes.getBoolean(R.styleable.EditTextLine_lineCurrency, false);
        } finally {
            obtainStyledAttributes.recycle();
        }
    }

    @Override
    public void bindViews(Context context) {
        super.bindViews(context);
        this.fieldView = (EditText) findViewById(R.id.forms_field);
    }

    @Override
    public void applyLabel(Context context) {
        super.applyLabel(context);
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.formsAccentColor, typedValue, true);
        // With resolveRefs true, a color given as a reference is followed, so data holds the final
        // color value.
        this.accentColor = typedValue.data;
        this.fieldView.setText(this.text);
        this.fieldView.setHint(this.hint);
        this.fieldView.setInputType(this.inputType);
        // Installs only the length filter, if maxLength is non-zero, and clears any earlier caller
        // filters.
        setFilters(null);
        if (this.currency) {
            // The symbol view is inflated without a parent and is added only once the field holds
            // text.
            this.currencyView = (TextView) inflate(getContext(), R.layout.forms_currency_symbol, null);
            this.currencyView.setTextColor(this.accentColor);
            this.fieldView.setTextColor(this.accentColor);
        }
        this.fieldView.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (EditTextLine.this.textWatcher != null) {
                    EditTextLine.this.textWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                if (EditTextLine.this.textWatcher != null) {
                    EditTextLine.this.textWatcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // Only lines that have currency set and a symbol view inflated in applyLabel
                // toggle the symbol.
                if (EditTextLine.this.currency && EditTextLine.this.currencyView != null) {
                    if (!TextUtils.isEmpty(EditTextLine.this.fieldView.getText())) {
                        // Inserting at the field's index places the symbol directly before the
                        // field; the -1 check keeps it from being added twice.
                        int indexOfChild = EditTextLine.this.indexOfChild(EditTextLine.this.fieldView);
                        if (EditTextLine.this.indexOfChild(EditTextLine.this.currencyView) == -1) {
                            EditTextLine.this.addView(EditTextLine.this.currencyView, indexOfChild);
                        }
                    } else {
                        // Clearing the field removes the symbol, so it appears only next to an
                        // amount.
                        EditTextLine.this.removeView(EditTextLine.this.currencyView);
                    }
                }
                FormLayout form = EditTextLine.this.getForm();
                if (form != null) {
                    // Each edit re-validates the whole form, not just this line; the listener gets
                    // true only when no validator failed.
                    List<Validator> failedValidators = form.getFailedValidators();
                    if (EditTextLine.this.validatorListener != null) {
                        EditTextLine.this.validatorListener.onValidated(failedValidators.isEmpty());
                    }
                }
                if (EditTextLine.this.textWatcher != null) {
                    // The caller's watcher runs last, after the symbol and validation have been
                    // updated.
                    EditTextLine.this.textWatcher.afterTextChanged(s);
                }
            }
        });
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        // Touches go to the field view, not to the line itself.
        this.fieldView.setOnTouchListener(onTouchListener);
    }

    @Override
    public List<String> getKeys() {
        List<String> keys = super.getKeys();
        keys.add("field");
        keys.add("inputType");
        keys.add("editTextHint");
        return keys;
    }

    @Override
    public Object getValue(String str) {
        Object value;
        switch (str) {
            case "field":
                // Returns the live Editable, which changes as the user types.
                value = this.fieldView.getText();
                break;
            case "currency":
                // Unlike the other keys, currency and maxLenght return the stored fields rather
                // than the view's state.
                value = this.currency;
                break;
            case "inputType":
                value = this.fieldView.getInputType();
                break;
            case "editTextHint":
                value = this.fieldView.getHint();
                break;
            case "maxLenght":
                value = this.maxLength;
                break;
            default:
                value = super.getValue(str);
                break;
        }
        return value;
    }

    @Override
    public void setValue(String str, Object obj) {
        switch (str) {
            case "field":
                if (obj instanceof CharSequence) {
                    this.fieldView.setText((CharSequence) obj);
                }
                break;
            case "currency":
                if (obj instanceof Boolean) {
                    // A Boolean never passes the Integer check below, so the fall-through only
                    // updates currency.
                    this.currency = (Boolean) obj;
                }
                // falls through
            case "inputType":
                if (obj instanceof Integer) {
                    this.fieldView.setInputType((Integer) obj);
                }
                break;
            case "editTextHint":
                if (obj instanceof CharSequence) {
                    this.fieldView.setHint((CharSequence) obj);
                }
                break;
            case "maxLenght":
                if (obj instanceof Integer) {
                    this.maxLength = (Integer) obj;
                    // Reapplies the stored caller filters so the new LengthFilter replaces the old
                    // one instead of adding a second.
                    setFilters(this.inputFilters);
                }
                break;
            default:
                super.setValue(str, obj);
                break;
        }
    }

    public final void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    public void setFilters(InputFilter[] inputFilterArr) {
        // Stored so that a later maxLenght change can rebuild the full filter list.
        this.inputFilters = inputFilterArr;
        List<InputFilter> filters = new ArrayList<>();
        if (inputFilterArr != null) {
            // Example: caller filters [f] with maxLength 10 give [f, LengthFilter(10)]; null with
            // maxLength 0 gives an empty array, which removes all filters.
            filters.addAll(Arrays.asList(inputFilterArr));
        }
        if (this.maxLength != 0) {
            filters.add(new InputFilter.LengthFilter(this.maxLength));
        }
        this.fieldView.setFilters(filters.toArray(new InputFilter[filters.size()]));
    }

    @Override
    public void setValidatorListener(ValidatorListener validatorListener) {
        // Stored for the text watcher, which reports each validation result to it.
        this.validatorListener = validatorListener;
    }
}
