/*
 * Base horizontal form row: it inflates a subclass's layout into itself, binds the label view and
 * copies the lineLabel attribute into it. State is read and written through the "data" and "label"
 * keys of getValue and setValue, validators can be checked alone or gathered by an enclosing
 * Section, and parent walks find the nearest Section or FormLayout.
 */
package com.meituan.hotelplus.forms.line;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meituan.hotelplus.forms.FormItem;
import com.meituan.hotelplus.forms.R;
import com.meituan.hotelplus.forms.form.FormLayout;
import com.meituan.hotelplus.forms.section.Section;
import com.meituan.hotelplus.forms.validator.Validator;

import java.util.ArrayList;
import java.util.List;

public abstract class FormLineView extends LinearLayout implements FormItem {

    protected TextView labelView;
    protected String labelText;
    /**
     * Payload stored under the "data" key; setting it also notifies the line if it implements
     * ValueCallback.
     */
    protected Object data;

    protected List<Validator> validators = new ArrayList<>();

    public FormLineView(Context context) {
        super(context);
        setup(context);
        // A view built in code gets no onFinishInflate from an inflater, so it is called here to
        // bind the label view after the layout is inflated; the attributes constructor leaves that
        // call to the inflater.
        onFinishInflate();
    }

    public FormLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read before setup so labelText is ready when onFinishInflate applies it.
        readAttributes(context, attrs);

        setup(context);
    }

    /**
     * Layout inflated as this row's children; bindViews expects it to hold a TextView with id
     * forms_label.
     */
    public abstract int getLayoutRes();

    public TextView getLabelView() {
        return labelView;
    }

    public void readAttributes(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Line, 0, 0);
        try {
            labelText = a.getString(R.styleable.Line_lineLabel);
        } finally {
            a.recycle();
        }
    }

    private void setup(Context context){
        setOrientation(LinearLayout.HORIZONTAL);
        inflate(context, getLayoutRes(), this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        final Context context = getContext();

        bindViews(context);

        applyLabel(context);
    }

    public void bindViews(Context context){
        labelView = (TextView) findViewById(R.id.forms_label);
    }

    public void applyLabel(Context context){
        // A missing lineLabel attribute leaves labelText null, which setValue ignores because null
        // is not a CharSequence, so the layout's own label text stays.
        setValue("label", labelText);
    }

    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        keys.add("data");
        keys.add("label");
        return keys;
    }

    public Object getValue(String key) {
        Object val = null;
        switch(key){
            case "data":
                val = data;
                break;
            case "label":
                val = labelView.getText();
                break;
        }
        return val;
    }

    public void setValue(String key, Object val) {
        switch(key){
            case "data":
                data = val;
                if(this instanceof ValueCallback){
                    ((ValueCallback)this).onValue(this.data);
                }
                break;
            case "label":
                if(val instanceof CharSequence) {
                    labelView.setText((CharSequence) val);
                }
                break;
        }
    }

    /**
     * Runs every validator and returns the failing ones; an empty result means the line passed.
     */
    public final List<Validator> getInvalidValidators(){
        List<Validator> invalidValidators = new ArrayList<>();
        if(validators != null && !validators.isEmpty()) {
            for (Validator validator : validators) {
                if (!validator.validate()) {
                    invalidValidators.add(validator);
                }
            }
        }

        return invalidValidators;
    }

    public final void addValidator(Validator validator){
        validators.add(validator);
    }

    /**
     * Null or empty input keeps the current list; otherwise the given list itself is stored, so
     * later addValidator calls add to that same list.
     */
    public void setValidators(List<Validator> validators){
        if(validators != null && !validators.isEmpty()){
            this.validators = validators;
        }
    }

    @Override
    public List<Validator> getValidators() {
        return validators;
    }

    @Override
    public Section getSection(){
        // Starts at this view and climbs getParent until a Section appears or the top returns
        // null; the first cast holds because a LinearLayout is a ViewGroup, which implements
        // ViewParent.
        Object view = this;

        while (view != null) {
            ViewParent parent = ((ViewParent) view).getParent();
            if(parent instanceof Section){
                return (Section) parent;
            }
            view = parent;
        }

        return null;
    }

    @Override
    public FormLayout getForm(){
        Object view = this;

        while (view != null) {
            ViewParent parent = ((ViewParent) view).getParent();
            if(parent instanceof FormLayout){
                return (FormLayout) parent;
            }
            view = parent;
        }

        return null;
    }

}
