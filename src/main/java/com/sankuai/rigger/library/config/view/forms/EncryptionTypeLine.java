/*
 * A form row that displays a Wi-Fi security type: when a value arrives through onValue, it writes
 * that type's display name into the inherited field view.
 */
package com.sankuai.rigger.library.config.view.forms;

import android.content.Context;
import android.util.AttributeSet;

import com.meituan.hotelplus.forms.line.ValueCallback;
import com.sankuai.rigger.library.common.widgets.forms.IconTextViewLine;
import com.sankuai.rigger.library.config.model.WifiSecurityType;

public class EncryptionTypeLine extends IconTextViewLine implements ValueCallback {
    public EncryptionTypeLine(final Context context) {
        super(context);
    }

    public EncryptionTypeLine(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onValue(final Object value) {
        // Values of any other type, including null, are ignored, so the field keeps the text it
        // showed before.
        if (value instanceof WifiSecurityType) {
            fieldView.setText(((WifiSecurityType)value).getDisplayName());
        }
    }
}
