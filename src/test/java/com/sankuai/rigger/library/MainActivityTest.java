/*
 * Tests MainActivity's start-up under Robolectric. With READ_PHONE_STATE granted, start-up is
 * expected to fill the device id, store an update-check time and log a page view; the main button
 * is expected to open the wizard and log a click. With the permission denied, a dialog must name
 * the permission by its label, and its OK button must finish the activity. A third test checks
 * that DeviceInfo.init copes with an app that has neither a channel nor application meta-data.
 * Several checks read static state (DeviceInfo, Statistics), so a test resets what it changes.
 */
package com.sankuai.rigger.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.meituan.android.common.statistics.Statistics;
import com.sankuai.rigger.library.common.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void grantedPhoneStateStartsDeviceInfoAndUpdateCheckAndButtonOpensWizard() {
        // Granted before the activity is built, so the permission check made during start-up
        // already succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(DeviceInfo.deviceId);
        // A last_check time above 0 in the cbox_update preferences shows that an update check ran.
        assertTrue(activity.getSharedPreferences("cbox_update", Context.MODE_PRIVATE).getLong("last_check", 0) > 0);
        // Only the end of the latest page-view entry is compared: the page id c_532723tb.
        assertTrue(Statistics.pageViews.get(Statistics.pageViews.size() - 1).endsWith(" c_532723tb"));

        activity.findViewById(R.id.btn_main).performClick();
        // The wizard is reached through an intent whose data path is /device_init.
        assertEquals("/device_init", shadowOf(activity).getNextStartedActivity().getData().getPath());
        String click = Statistics.getChannel().clicks.get(Statistics.getChannel().clicks.size() - 1);
        // The click entry is expected to end with the button's id followed by the page's id.
        assertTrue(click.endsWith(" b_ynk3ljni c_532723tb"));
    }

    @Test
    public void deniedPhoneStateNamesThePermissionAndOkCloses() {
        // Gives the permission a readable label; the dialog is expected to show this label rather
        // than the raw permission name.
        PermissionInfo phoneState = new PermissionInfo();
        phoneState.name = Manifest.permission.READ_PHONE_STATE;
        phoneState.nonLocalizedLabel = "read phone status and identity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(phoneState);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The system answers the request: denied.
        ((android.app.Fragment) activity.getFragmentManager().findFragmentByTag("RxPermissions"))
                .onRequestPermissionsResult(42, new String[] {Manifest.permission.READ_PHONE_STATE},
                        new int[] {PackageManager.PERMISSION_DENIED});
        // Runs the main-looper work the denial triggers, which is expected to put up the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("read phone status and identity"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click is handled through the main looper, so it is idled again before checking
        // that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noChannelAndNoApplicationMetaDataLeavesChannelEmpty() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Clears the application meta-data, so the channel lookup finds neither a channel nor
        // meta-data to read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught exception, on whatever thread init uses, is caught here instead of going
        // unnoticed, and is then asserted to be absent.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // A marker value that init is expected to overwrite; the loop below watches for that
            // change.
            DeviceInfo.channel = "undefined";
            DeviceInfo.init(app);
            // Polls for up to 250 × 20 ms = 5 s and stops early once a crash is caught or the
            // channel has changed.
            for (int i = 0; i < 250 && crash[0] == null && "undefined".equals(DeviceInfo.channel); i++) {
                Thread.sleep(20);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertNull(crash[0]);
        assertNull(DeviceInfo.channel);
        // Puts the static channel back to the marker, so later tests do not see the null left by
        // this one.
        DeviceInfo.channel = "undefined";
    }
}
