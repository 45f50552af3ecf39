/*
 * A wizard step that confirms the device status through a time lock before continuing. Checking
 * the box starts an eight-second countdown on the main button. While it runs, the button stays
 * disabled. When the countdown ends, the button is enabled and relabelled. Pressing it records a
 * click statistic and then opens the finishing step. A success snackbar appears on creation, and
 * the statistics page name is reset on every resume.
 */
package com.sankuai.rigger.library.wizard;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.meituan.android.common.statistics.Statistics;
import com.meituan.android.common.statistics.utils.AppUtil;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.utils.CboxUriUtils;
import com.sankuai.rigger.library.common.utils.SnackbarUtils;

import java.util.concurrent.TimeUnit;

import com.trello.rxlifecycle.ActivityEvent;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CheckStatusActivity extends WizardStepActivity {

    /**
     * Sets how many ticks the countdown takes and the number shown in the initial button label.
     */
    private static final int COUNTDOWN_SECOND = 8;

    @Override
    protected final int getAnimationResId() {
        return R.drawable.cbox_anim_check_status;
    }

    @Override
    protected final boolean hasCheckbox() {
        return true;
    }

    @Override
    protected final String getCheckboxText() {
        return getString(R.string.cbox_check_status_confirm_red_light_flashing);
    }

    @Override
    protected final String getButtonText() {
        return getString(R.string.cbox_check_status_count_down, COUNTDOWN_SECOND);
    }

    @Override
    protected final void setupViews() {
        super.setupViews();
        ((AnimationDrawable)imageView.getDrawable()).start();
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
                if (isChecked) {
                    // Disabling the checkbox lets the countdown start only once, since the box can
                    // no longer be unchecked to restart it.
                    checkBox.setEnabled(false);
                    // Tick once per second and turn the elapsed ticks into the seconds left
                    Observable.interval(1, TimeUnit.SECONDS).take(COUNTDOWN_SECOND).map(new Func1<Long, Long>() {
                        @Override
                        public final Long call(final Long n) {
                            // Converts the tick index into seconds left. With 8 seconds, tick 0
                            // gives 7 and the last tick, 7, gives 0, so the label runs from 7 down
                            // to 1 and the final value enables the button.
                            return COUNTDOWN_SECOND - n - 1;
                        }
                    }).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                            @Override
                            public final void call(final Long n) {
                                // Skips UI changes while the activity is closing; the DESTROY
                                // binding above ends the stream once it is destroyed.
                                if (!isFinishing()) {
                                    // Only the last tick reaches 0; that tick replaces the
                                    // countdown label with the next-step text.
                                    if (n > 0) {
                                        showCountdown(n.intValue());
                                    } else {
                                        mainButton.setEnabled(true);
                                        mainButton.setText(getString(R.string.cbox_next_step));
                                    }
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public final void call(final Throwable throwable) {
                                // Errors are only printed. The button then stays disabled, because
                                // only the final tick enables it.
                                throwable.printStackTrace();
                            }
                        });
                    // These run right after subscribing, before the first tick arrives a second
                    // later, so the full count is shown and the button stays locked in the
                    // meantime.
                    mainButton.setEnabled(false);
                    showCountdown(COUNTDOWN_SECOND);
                }
            }
        });
        // Starts disabled; only the end of the countdown enables it, and the base class has
        // already set the label to the full count.
        mainButton.setEnabled(false);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // The click is recorded against this page before the finishing step opens.
                final String pageName = AppUtil.generatePageInfoKey(CheckStatusActivity.this);
                Statistics.getChannel().writeModelClick(pageName, "b_ssnmw9t1", null, "c_tf4v89y6");
                final Uri uri = CboxUriUtils.buildCboxUri("/finishing");
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base onCreate, so the views and listeners are set up before the message
        // is shown.
        SnackbarUtils.showSnackbar(this, R.string.cbox_control_box_config_success);
    }

    @Override
    protected void onResume() {
        // The page name is reset before super.onResume runs.
        Statistics.resetPageName(AppUtil.generatePageInfoKey(this), "c_tf4v89y6");
        super.onResume();
    }

    private void showCountdown(final int countdown) {
        mainButton.setText(getString(R.string.cbox_check_status_count_down, countdown));
    }
}
