/*
 * Drives MtPermissionActivity through Robolectric with a single camera permission and checks what
 * it posts on PermissionBus for each path an answer can take. The paths are: granted after the
 * prompt, granted before launch, a cancelled request, a denial the system would still explain, and
 * a lasting denial that goes through a dialog and the app details settings screen. Every test
 * launches through start. The events list is filled by an Otto subscriber that is registered
 * before each test and unregistered after it, so events[0] is always the first event of the
 * current test.
 */
package com.meituan.android.mtpermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.meituan.android.mtpermission.busevent.PermissionBus;
import com.meituan.android.mtpermission.busevent.PermissionEvent;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MtPermissionActivityTest {
    private static final String[] PERMS = {Manifest.permission.CAMERA};
    /**
     * Filled by the subscriber's handler in posting order. JUnit creates a new test instance for
     * each test method, so every test starts with an empty list.
     */
    private final List<PermissionEvent> events = new ArrayList<>();
    private final Object subscriber = new Object() {
        @Subscribe public void on(PermissionEvent e) { events.add(e); }
    };

    /**
     * PermissionBus is a shared singleton, so the subscriber must be removed after each test;
     * otherwise an earlier test instance's subscriber would keep receiving events.
     */
    @Before public void register() { PermissionBus.getInstance().register(subscriber); }
    @After public void unregister() { PermissionBus.getInstance().unregister(subscriber); }

    private ActivityController<MtPermissionActivity> start() {
        // The package_name extra later shows up as the data URI of the settings intent, as the
        // last test checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MtPermissionActivity.class)
                .putExtra("permissions", PERMS).putExtra("deny_message", "camera needed")
                .putExtra("package_name", "com.sankuai.rigger.library");
        return Robolectric.buildActivity(MtPermissionActivity.class, intent).setup();
    }

    @Test public void grantedAfterPromptPostsGrantedEvent() {
        MtPermissionActivity activity = start().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 10 is also the code the tests pass back to onRequestPermissionsResult.
        assertEquals(10, request.requestCode);
        assertEquals(Arrays.asList(PERMS), Arrays.asList(request.requestedPermissions));
        // Granting through the shadow before delivering the result keeps the real permission state
        // in line with the reported result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        activity.onRequestPermissionsResult(10, PERMS, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, events.size());
        assertTrue(events.get(0).granted);
        assertTrue(activity.isFinishing());
    }

    @Test public void alreadyGrantedFinishesWithoutPrompt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        MtPermissionActivity activity = start().get();
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        assertTrue(events.get(0).granted);
    }

    @Test public void cancelledRequestReportsDenial() {
        MtPermissionActivity activity = start().get();
        // Empty arrays are what a request interrupted before the user answered produces; the
        // activity still reports every requested permission as denied.
        activity.onRequestPermissionsResult(10, new String[0], new int[0]);
        assertFalse(events.get(0).granted);
        assertEquals(Arrays.asList(PERMS), events.get(0).deniedPermissions);
    }

    @Test public void deniedWithRationaleFinishesDeniedWithoutDialog() {
        MtPermissionActivity activity = start().get();
        // The rationale flag is set after launch but before the result arrives, so only the result
        // handling sees it.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], true);
        activity.onRequestPermissionsResult(10, PERMS, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertFalse(events.get(0).granted);
        assertEquals(Arrays.asList(PERMS), events.get(0).deniedPermissions);
    }

    @Test public void deniedForGoodShowsDialogWhoseSettingsRoundTripReportsDenial() {
        MtPermissionActivity activity = start().get();
        activity.onRequestPermissionsResult(10, PERMS, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // While the dialog is up no event has been posted; the denial is reported only after the
        // settings round trip.
        assertTrue(events.isEmpty());
        shadowOf(activity).getNextStartedActivityForResult(); // the system permission prompt
        // The positive button leads to the settings screen; idling the main looper lets the
        // click's work run before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.sankuai.rigger.library", settings.getDataString());
        // Returning RESULT_CANCELED while the permission is still not granted makes the activity
        // report the denial.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(events.get(0).granted);
        assertEquals(Arrays.asList(PERMS), events.get(0).deniedPermissions);
    }
}
