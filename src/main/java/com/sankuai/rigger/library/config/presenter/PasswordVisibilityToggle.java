/*
 * Toggle listener that switches the password field between shown and masked text by setting its
 * input type through the line, keeping the user's cursor or selection in place.
 */
package com.sankuai.rigger.library.config.presenter;

import android.text.InputType;
import android.widget.EditText;

import com.sankuai.rigger.library.common.widgets.forms.IconEditTextLine;

/**
 * 切换密码可见性
 */
public final class PasswordVisibilityToggle implements WifiListPresenter.ToggleListener {
    final WifiListPresenter presenter;
    final IconEditTextLine line;

    public PasswordVisibilityToggle(WifiListPresenter presenter, IconEditTextLine line) {
        this.presenter = presenter;
        this.line = line;
    }

    @Override
    public final void onToggle(boolean isActivated) {
        EditText fieldView = line.getFieldView();

        // Read before the input type changes, because that change can move the cursor.
        int selectionStart = fieldView.getSelectionStart();
        int selectionEnd = fieldView.getSelectionEnd();
        if (isActivated) {
            // Activated adds the visible-password variation, so typed characters show. Deactivated
            // leaves only the password variation, which masks them.
            line.setValue("inputType", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            line.setValue("inputType", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // 恢复切换前的光标位置
        fieldView.setSelection(selectionStart, selectionEnd);
    }
}
