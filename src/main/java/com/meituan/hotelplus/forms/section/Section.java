/*
 * Vertical container grouping form lines, with optional header and footer lines named by view id
 * in the sectionHeader and sectionFooter attributes. New lines go in before the footer, removal
 * spares the header, and the line count leaves both out. Validation uses the section's own
 * validators or, when it has none, gathers failing validators from child lines and nested sections
 * recursively; validator listeners are pushed down the same way.
 */
package com.meituan.hotelplus.forms.section;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.meituan.hotelplus.forms.FormItem;
import com.meituan.hotelplus.forms.R;
import com.meituan.hotelplus.forms.form.FormLayout;
import com.meituan.hotelplus.forms.line.FormLineView;
import com.meituan.hotelplus.forms.line.ValidatorAware;
import com.meituan.hotelplus.forms.validator.Validator;
import com.meituan.hotelplus.forms.validator.ValidatorListener;

import java.util.ArrayList;
import java.util.List;

public class Section extends LinearLayout implements FormItem {

    /**
     * View ids of the header and footer lines, looked up as views in onFinishInflate; 0 when the
     * attribute is absent.
     */
    protected int headerResId;
    protected int footerResId;

    protected FormLineView headerLine;
    protected FormLineView footerLine;

    protected List<Validator> validators = new ArrayList<>();

    public Section(Context context) {
        super(context);
        setupLayout(context);
        // Called by hand because no inflater calls onFinishInflate for a section built in code.
        onFinishInflate();
    }

    public Section(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);

        setupLayout(context);
    }

    /**
     * 0 means nothing is inflated; a subclass may return a layout whose children become the
     * initial content.
     */
    protected int getLayoutRes(){
        return 0;
    }

    protected void readAttributes(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Section, 0, 0);
        try {
            headerResId = a.getResourceId(R.styleable.Section_sectionHeader, 0);
            footerResId = a.getResourceId(R.styleable.Section_sectionFooter, 0);
        } finally {
            a.recycle();
        }
    }

    protected void setupLayout(Context context){
        setOrientation(LinearLayout.VERTICAL);

        final int layoutRes = getLayoutRes();
        if(layoutRes != 0) {
            inflate(context, layoutRes, this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The casts assume the referenced ids belong to FormLineView instances.
        headerLine = (FormLineView) findViewById(headerResId);
        footerLine = (FormLineView) findViewById(footerResId);
    }

    public FormLineView getHeaderLine() {
        return headerLine;
    }

    public FormLineView getFooterLine() {
        return footerLine;
    }

    /**
     * Keeps the footer last: when the footer is among the children the line takes its index,
     * pushing the footer down; otherwise the line is appended.
     */
    public final void addLine(FormLineView line){
        if(footerLine != null) {
            int index = indexOfChild(footerLine);
            if(index != -1) {
                addView(line, index);
            }else{
                addView(line);
            }
        }else{
            addView(line);
        }
    }

    /**
     * 删除Line，HeaderLine不删除
     */
    public final void removeLine(FormLineView line){
        // Equality with headerLine protects the header; a footer passed in is removed like any
        // other line.
        if(headerLine != null) {
            if (!line.equals(headerLine)) {
                removeView(line);
            }
        }else{
            removeView(line);
        }
    }

    /**
     * Example: 5 children with both header and footer found gives 3; only those two are
     * subtracted, so nested sections and any other child views count as lines.
     */
    public int getLineCount() {
        int lineCount = getChildCount();

        //减去HeaderLine
        if(headerLine != null) {
            lineCount = lineCount - 1;
        }
        //减去FooterLine
        if(footerLine != null) {
            lineCount = lineCount - 1;
        }

        return lineCount;
    }

    @Override
    public final List<Validator> getInvalidValidators(){
        //Section自身有Validator时只检验自身，否则汇总子Line和子Section中检验失败的Validator
        List<Validator> invalidValidators = new ArrayList<>();
        if(validators != null && !validators.isEmpty()) {
            for (Validator validator : validators) {
                if (!validator.validate()) {
                    invalidValidators.add(validator);
                }
            }
        }else {
            // Only direct FormLineView and Section children are checked; other views are skipped,
            // and each nested section applies the same own-validators-first rule.
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                List<Validator> currentInvalidValidators = null;
                View view = getChildAt(i);
                if(view instanceof FormLineView) {
                    currentInvalidValidators = ((FormLineView) view).getInvalidValidators();
                }else if(view instanceof Section){
                    currentInvalidValidators = ((Section) view).getInvalidValidators();
                }

                if(currentInvalidValidators != null) {
                    invalidValidators.addAll(currentInvalidValidators);
                }
            }
        }
        return invalidValidators;
    }

    /**
     * Null or empty input leaves the current list unchanged.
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
        // Begins at this section, so the result is the nearest enclosing Section, never this one.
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

    //注册验证检验结果回调
    public void setValidatorListener(ValidatorListener listener) {
        // ValidatorAware is tested first, so a child that is both ValidatorAware and a Section
        // gets the listener directly and is not recursed into.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if(view instanceof ValidatorAware){
                ((ValidatorAware) view).setValidatorListener(listener);
            }else if(view instanceof Section){
                ((Section) view).setValidatorListener(listener);
            }
        }
    }
}
