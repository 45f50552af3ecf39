/*
 * One wizard step with no checkbox and a next-step button; pressing the button opens the
 * control-box selection step through a view intent on a built URI.
 */
package com.sankuai.rigger.library.wizard;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.utils.CboxUriUtils;

public class CheckMacActivity extends WizardStepActivity {
    @Override
    protected final int getAnimationResId() {
        return R.drawable.cbox_check_mac;
    }

    @Override
    protected final boolean hasCheckbox() {
        // With false here, the base class hides the checkbox and never applies the text, so the
        // null returned below is not used.
        return false;
    }

    @Override
    protected final String getCheckboxText() {
        return null;
    }

    @Override
    protected final String getButtonText() {
        return getString(R.string.cbox_next_step);
    }

    @Override
    protected final void setupViews() {
        super.setupViews();
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // The next screen is chosen by whichever activity handles this URI, not by a
                // direct class reference.
                final Uri uri = CboxUriUtils.buildCboxUri("/choose_control_box");
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }
}
