/*
 * Drives the control-box chooser in Robolectric. Clicking the add menu item must start the add
 * screen. A VIEW intent re-delivered with a configFailed query parameter then decides whether the
 * config-error snackbar appears.
 */
package com.sankuai.rigger.library.choice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.wizard.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChooseControlBoxActivityTest {

    /**
     * Builds a VIEW intent whose data is the parsed URI. The activity reads its arguments from
     * this data, and newIntent re-delivers intents in the same form below.
     */
    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void addItemOpensAddScreenAndFailedConfigShowsError() {
        ActivityController<ChooseControlBoxActivity> controller = Robolectric.buildActivity(
                ChooseControlBoxActivity.class, view("icbox://app.example/choose_control_box")).setup();
        ChooseControlBoxActivity activity = controller.get();
        activity.findViewById(R.id.cbox_menu_item_add_control_box).performClick();
        assertEquals("/add_control_box", shadowOf(activity).getNextStartedActivity().getData().getPath());

        // newIntent reuses the running activity, and the looper is idled so any posted snackbar
        // work runs before the check. The false case runs first, so a snackbar found afterwards
        // can only come from the true case.
        controller.newIntent(view("icbox://app.example/choose_control_box?configFailed=false"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Screen.snackbarShows(activity, R.string.cbox_control_box_config_error));
        controller.newIntent(view("icbox://app.example/choose_control_box?configFailed=true"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screen.snackbarShows(activity, R.string.cbox_control_box_config_error));
    }
}
