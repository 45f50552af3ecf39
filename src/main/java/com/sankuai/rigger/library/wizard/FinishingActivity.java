/*
 * The last wizard step. It plays a completion animation and offers a back-home button that returns
 * to the main screen through a built URI.
 */
package com.sankuai.rigger.library.wizard;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.View;

import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.utils.CboxUriUtils;

public class FinishingActivity extends WizardStepActivity {
    @Override
    protected final int getAnimationResId() {
        return R.drawable.cbox_anim_finishing;
    }

    @Override
    protected final boolean hasCheckbox() {
        return false;
    }

    @Override
    protected final String getCheckboxText() {
        return null;
    }

    @Override
    protected final String getButtonText() {
        return getString(R.string.cbox_back_home);
    }

    @Override
    protected final void setupViews() {
        super.setupViews();

        ((AnimationDrawable)imageView.getDrawable()).start();
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                final Uri uri = CboxUriUtils.buildCboxUri("/main");
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // With CLEAR_TOP and SINGLE_TOP, if the main activity is already in the task, the
                // wizard activities above it are cleared and the existing instance receives the
                // intent instead of being recreated.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }
}
