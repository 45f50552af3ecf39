/*
 * The first device wizard step. It plays an animation and asks the user to confirm, with a
 * checkbox, that the red light is flashing. The next-step button is enabled only while the box is
 * checked, and pressing it opens the MAC check step through a built URI.
 */
package com.sankuai.rigger.library.wizard;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.utils.CboxUriUtils;

public class DeviceInitActivity extends WizardStepActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only delegates to the base class, which finds the views and calls setupViews.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final int getAnimationResId() {
        return R.drawable.cbox_anim_device_init;
    }

    @Override
    protected final boolean hasCheckbox() {
        return true;
    }

    @Override
    protected final String getCheckboxText() {
        return getString(R.string.cbox_confirm_red_light_flashing);
    }

    @Override
    protected final String getButtonText() {
        return getString(R.string.cbox_next_step);
    }

    @Override
    protected final void setupViews() {
        super.setupViews();
        // Locks the button until the user confirms, because the listener below is the only thing
        // that enables it.
        mainButton.setEnabled(false);
        ((AnimationDrawable)imageView.getDrawable()).start();
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
                // The button follows the checkbox in both directions, so unchecking it locks the
                // step again.
                mainButton.setEnabled(isChecked);
            }
        });
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // Leads to the MAC check step.
                final Uri uri = CboxUriUtils.buildCboxUri("/check_mac");
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }
}
