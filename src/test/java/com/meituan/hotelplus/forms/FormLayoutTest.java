/*
 * Robolectric tests that build form lines the way XML inflation would, place them in sections
 * inside a FormLayout, and check three things. Layout attributes must come back through the lines'
 * getValue keys. The form must know which validators fail and tell its listener the result of each
 * check. Lines and containers built in code must get usable defaults. Validation only reaches the
 * form once a line sits in a Section that was added to the FormLayout, so the tests always wire
 * the tree before they set values.
 */
package com.meituan.hotelplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.meituan.hotelplus.forms.form.DefaultForm;
import com.meituan.hotelplus.forms.form.FormLayout;
import com.meituan.hotelplus.forms.line.EditTextLine;
import com.meituan.hotelplus.forms.line.TextViewLine;
import com.meituan.hotelplus.forms.section.DefaultSection;
import com.meituan.hotelplus.forms.section.Section;
import com.meituan.hotelplus.forms.validator.NotEmptyValidator;
import com.meituan.hotelplus.forms.validator.ValidatorListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormLayoutTest {
    Activity activity;
    /**
     * Receives every flag that the listener gets, in call order, so a test can compare the whole
     * sequence of validation results at once.
     */
    final List<Boolean> results = new ArrayList<>();
    final ValidatorListener listener = new ValidatorListener() {
        @Override
        public void onValidated(boolean valid) {
            results.add(valid);
        }
    };

    // What LayoutInflater does for a line in XML: the attribute constructor, then onFinishInflate.
    static class XmlEditTextLine extends EditTextLine {
        /**
         * The attribute constructor only reads the AttributeSet; calling onFinishInflate straight
         * after completes the two steps inflation performs before a line is used.
         */
        XmlEditTextLine(Activity activity, AttributeSet attrs) {
            super(activity, attrs);
            onFinishInflate();
        }
    }

    static class XmlTextViewLine extends TextViewLine {
        XmlTextViewLine(Activity activity, AttributeSet attrs) {
            super(activity, attrs);
            onFinishInflate();
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Every line from here has lineMaxLength 4, so longer text is cut to four characters.
     */
    EditTextLine editLine(String label) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lineLabel, label)
                .addAttribute(R.attr.lineHint, "required")
                .addAttribute(R.attr.lineMaxLength, "4")
                .build();
        return new XmlEditTextLine(activity, attrs);
    }

    @Test
    public void linesReadAttributesAndFormReportsValidation() {
        EditTextLine name = editLine("Name");
        TextViewLine mode = new XmlTextViewLine(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lineLabel, "Mode")
                .addAttribute(R.attr.lineText, "DHCP")
                .addAttribute(R.attr.lineMaxLines, "1")
                .addAttribute(R.attr.lineEllipsize, "end")
                .build());
        FormLayout form = new FormLayout(activity, null);
        Section section = new Section(activity);
        section.addLine(name);
        section.addLine(mode);
        form.addView(section);
        // The validator is attached after the line is already in the section and the form, and the
        // listener comes last, so no result is recorded before the setValue calls below.
        name.addValidator(new NotEmptyValidator(name));
        form.setValidatorListener(listener);

        assertEquals("Name", name.getValue("label").toString());
        assertEquals("required", name.getValue("editTextHint").toString());
        assertEquals("DHCP", mode.getValue("field").toString());
        assertEquals(1, mode.getValue("maxLines"));
        assertEquals(TextUtils.TruncateAt.END, mode.getValue("ellipsize"));
        assertSame(form, name.getForm());
        assertSame(section, name.getSection());

        // "router" is cut to "rout" by the four-character limit and passes NotEmptyValidator
        // (true); the empty value then fails it (false), giving [true, false] and leaving one
        // failed validator.
        name.setValue("field", "router");
        assertEquals("rout", name.getValue("field").toString());
        name.setValue("field", "");
        assertEquals(Arrays.asList(true, false), results);
        assertEquals(1, form.getFailedValidators().size());
    }

    @Test
    public void sectionOwnValidatorsReplaceThoseOfItsLines() {
        EditTextLine filled = editLine("A");
        EditTextLine empty = editLine("B");
        filled.setValue("field", "x");
        Section inner = new Section(activity);
        inner.addLine(empty);
        empty.addValidator(new NotEmptyValidator(empty));
        Section outer = new Section(activity);
        outer.addLine(filled);
        // The inner section is added as a plain child view of the outer one, yet its line's
        // validator is still expected to be found by the form.
        outer.addView(inner);
        FormLayout form = new FormLayout(activity, null);
        form.addView(outer);

        // Only the NotEmptyValidator on the empty line B fails; line A has no validator. Both
        // failure queries are expected to return the same list.
        assertEquals(1, form.getFailedValidators().size());
        assertEquals(form.getFailedValidators(), form.getInvalidValidators());

        // Once the outer section has its own validators, those are expected to replace the ones of
        // every line below it, including the nested section, so only the check on "x" runs and
        // nothing fails.
        outer.setValidators(Collections.singletonList(new NotEmptyValidator(filled)));
        assertEquals(Collections.emptyList(), form.getFailedValidators());
    }

    @Test
    public void codeBuiltLinesShowTheirText() {
        TextViewLine line = new TextViewLine(activity);
        line.setValue("field", "shown");
        // A line built without attributes must not end up with zero maxLines, which would hide its
        // text.
        assertNotEquals(0, line.getValue("maxLines"));
        assertEquals(1, new EditTextLine(activity).getValue("inputType"));
        // No divider id (one-argument section, an empty theme): built without dividers.
        assertEquals(0, new DefaultSection(activity).getShowDividers());
        // A theme from newTheme() has no attributes applied, so the form finds no divider to use
        // and is expected to show none.
        Context plain = new ContextThemeWrapper(activity, activity.getResources().newTheme());
        assertEquals(0, new DefaultForm(plain, null).getShowDividers());
    }
}
