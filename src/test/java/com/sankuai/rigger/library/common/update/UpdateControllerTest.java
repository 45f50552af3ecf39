/*
 * Exercises UpdateController against an in-process UpdateServer that serves a version JSON and a
 * random 40000-byte APK. Each test clears the download and update singletons, then starts a check
 * through check(). That helper spins the main looper until a dialog appears or a request arrives,
 * and the test then acts on the returned AlertDialog. The tests cover a forced update that is
 * offered, downloaded behind a progress dialog and handed to an install intent whose file matches
 * the served bytes. They also cover declining a forced offer, which finishes the activity, and an
 * unforced check that a second controller does not repeat.
 */
package com.sankuai.rigger.library.common.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.meituan.android.downloadmanager.DownloadManager;
import com.meituan.android.uptodate.UpdateManager;
import com.meituan.android.uptodate.UpdateServer;
import com.meituan.android.uptodate.util.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdateControllerTest {
    private UpdateServer server;
    private AppCompatActivity activity;
    /**
     * Served at /app.apk. setUp fills it from a Random seeded with 3, so every run serves the same
     * bytes, and the downloaded file is compared with it byte for byte.
     */
    private final byte[] apk = new byte[40000];

    @Before public void setUp() throws Exception {
        // Reports external storage as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        com.sankuai.rigger.library.common.DeviceInfo.channel = "undefined"; // as before DeviceInfo.init
        // Sets the static instance field of both singletons to null by reflection, so each test
        // builds fresh managers instead of reusing state from an earlier test.
        for (Class<?> c : new Class<?>[] {UpdateManager.class, DownloadManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        server = new UpdateServer();
        new java.util.Random(3).nextBytes(apk);
        server.put("/app.apk", apk);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After public void tearDown() { server.stop(); }

    /**
     * Polls every 10 ms, idling the main looper so callbacks posted from background threads run,
     * until done holds or 20 s pass. On timeout it returns without failing and leaves the outcome
     * to the caller's asserts. The last idle drains work posted by the final step.
     */
    private void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the JSON the server answers with, then starts a check with the given force flag. After
     * waiting, the extra 200 ms sleep and idle let late callbacks finish. The result is the latest
     * dialog, or null when none was shown.
     */
    private AlertDialog check(boolean force, String json) throws Exception {
        server.versionJson = json;
        UpdateController controller = new UpdateController(activity);
        controller.options.setForceCheck(force);
        controller.checkUpdate(new UpdateCheckListener(controller, activity));
        int before = server.requests.size();
        // A JSON without currentVersion 2 offers no update, so no dialog is expected and a new
        // server request ends the wait instead. For example, {"currentVersion":1} waits only until
        // the request count grows past before.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                || (!json.contains("\"currentVersion\":2") && server.requests.size() > before));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test public void forcedUpdateIsOfferedDownloadedWithProgressAndInstalled() throws Exception {
        AlertDialog offer = check(true, "{\"forceupdate\":true,\"currentVersion\":2,"
                + "\"versionname\":\"2.0\",\"changeLog\":\"fixes\",\"appHttpsUrl\":\"http://update.example/app.apk\"}");
        // the app's own start (SDKs, the entry screen's check) reaches this local port too
        assertTrue(server.requests.contains("/check version=1&channel=undefined&force=false"));
        // A forced offer must not be cancelable, so back and outside touches cannot dismiss it.
        assertFalse(shadowOf(offer).isCancelable());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the download. The test waits until the application records a
        // started activity, which is the install intent. By then a ProgressDialog must have been
        // shown.
        waitFor(() -> shadowOf((Application) RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        Intent install = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The install intent points at the APK path StorageUtils gives for this activity, and that
        // file's contents must equal the served bytes.
        assertEquals(StorageUtils.getApkPath(activity), install.getData().getPath());
        assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
    }

    @Test public void leavingAForcedUpdateFinishesTheScreen() throws Exception {
        AlertDialog offer = check(true, "{\"forceupdate\":true,\"currentVersion\":2,\"appHttpsUrl\":\"http://update.example/app.apk\"}");
        // Declining a forced offer must finish the activity. One idle lets the click's posted work
        // run first.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test public void unforcedCheckRunsOnceADayAndNoUpdateShowsNothing() throws Exception {
        // currentVersion 1 means no update, so no dialog is returned and exactly one request
        // reached the server.
        Dialog none = check(false, "{\"currentVersion\":1}");
        assertEquals(null, none);
        assertEquals(1, server.requests.size());
        // A second controller without setForceCheck must not contact the server again. After 300
        // ms and an idle, the count is still one, which the test name reads as the once-a-day
        // rule.
        UpdateController again = new UpdateController(activity);
        again.checkUpdate(new UpdateCheckListener(again, activity));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.requests.size());
    }
}
