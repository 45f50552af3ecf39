/*
 * Writes a reproducible installed APK, a patch, and the APK the patch should merge into, then
 * serves the patch and the full APK from a local UpdateServer. The tests run the version check and
 * download tasks on background threads and pump the main looper until a condition holds. They then
 * check what the server recorded, the states the listener collected and the bytes of the file
 * handed to the install intent. setUp clears the manager singletons, so every test starts from a
 * fresh UpdateManager and DownloadManager.
 */
package com.meituan.android.uptodate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.meituan.android.downloadmanager.DownloadManager;
import com.meituan.android.uptodate.interfac.UpdateListener;
import com.meituan.android.uptodate.model.VersionInfo;
import com.meituan.android.uptodate.util.StorageUtils;
import com.meituan.android.uptodate.util.VersionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The update flow UpdateController starts: version check, patch or full download, merge, install.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private UpdateServer server;
    private Application app;
    private final List<Integer> states = new ArrayList<>();
    private byte[] newApk;
    private byte[] patchBytes;

    @Before public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // UpdateManager and DownloadManager keep their singletons in a static instance field;
        // clearing it stops one test's manager, listener and version info from leaking into the
        // next.
        for (Class<?> c : new Class<?>[] {UpdateManager.class, DownloadManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        server = new UpdateServer();
        // A fixed seed makes the old APK and the patch tail the same bytes on every run.
        Random random = new Random(5);
        byte[] oldApk = new byte[50000];
        random.nextBytes(oldApk);
        File installed = new File(app.getFilesDir(), "base.apk");
        Files.write(installed.toPath(), oldApk);
        // Pointing sourceDir at the written file makes it the APK the patch is applied against.
        app.getApplicationInfo().sourceDir = installed.getPath();
        byte[] tail = new byte[30000];
        random.nextBytes(tail);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(patch);
        // The patch is the SPAT header, the number of old APK bytes to keep (40000) and the bytes
        // to append. The expected result below is therefore 40000 bytes of the old APK followed by
        // the 30000-byte tail, 70000 bytes in all.
        out.writeBytes("SPAT");
        out.writeLong(40000);
        out.write(tail);
        newApk = new byte[70000];
        System.arraycopy(oldApk, 0, newApk, 0, 40000);
        System.arraycopy(tail, 0, newApk, 40000, 30000);
        patchBytes = patch.toByteArray();
        server.put("/update.patch", patchBytes);
        server.put("/app.apk", newApk);
    }

    @After public void tearDown() { server.stop(); }

    /**
     * md5New is computed from the expected APK, so a download or merge that produces different
     * bytes fails the check. md5Diff is passed in so each test can supply a matching or a
     * non-matching patch digest.
     */
    private String versionJson(String md5Diff) throws Exception {
        File f = File.createTempFile("new", ".apk");
        Files.write(f.toPath(), newApk);
        String md5New = VersionUtils.getFileMd5(f);
        f.delete();
        return "{\"currentVersion\":2,\"versionname\":\"2.0\","
                + "\"appHttpsUrl\":\"http://update.example/app.apk\",\"diffInfo\":{"
                + "\"diffHttpsUrl\":\"http://update.example/update.patch\",\"md5Diff\":\"" + md5Diff + "\","
                + "\"md5New\":\"" + md5New + "\",\"channel\":\"meituan\",\"extraInfo\":{\"k\":\"v\"}}}";
    }

    /** Checks, and on an update starts the download the way UpdateCheckListener does. */
    private void checkAndUpdate(java.util.function.BooleanSupplier done) throws Exception {
        final UpdateManager manager = UpdateManager.getInstance(app);
        // Version 1 is reported as the current version. The callback fills in the manager the way
        // the check listener would, then starts the patch support check that leads into the
        // download.
        new VersionInfoDownloadTask(manager, app, 1, UpdateServer.BASE + "check", "meituan", false,
                versionInfo -> {
                    manager.versionInfo = versionInfo;
                    manager.silent = false;
                    manager.source = "test";
                    manager.listener = new UpdateListener() {
                        @Override public void onStateChanged(int state, VersionInfo info) { states.add(state); }
                        @Override public void onProgress(long written, long count) { }
                    };
                    new PatchSupportCheckTask(manager, "test").execute();
                }).execute();
        // Work finishes on background threads and posts back to the main looper, so the loop
        // sleeps 10 ms and idles the looper until done is true or 20 seconds pass. On timeout
        // nothing fails here; the assertions that follow do. The final idle flushes callbacks
        // posted after the condition turned true.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertInstalledNewApk() throws Exception {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(StorageUtils.getApkPath(app), apk.getPath());
        byte[] installed = Files.readAllBytes(apk.toPath());
        // Only the first 70000 bytes are compared, so data written after the merged content does
        // not break the comparison.
        assertArrayEquals(newApk, Arrays.copyOf(installed, newApk.length));
    }

    @Test public void patchIsDownloadedMergedStampedAndInstalled() throws Exception {
        File patch = File.createTempFile("patch", ".bin");
        Files.write(patch.toPath(), patchBytes);
        server.versionJson = versionJson(VersionUtils.getFileMd5(patch));
        checkAndUpdate(() -> states.contains(7));
        // The server records each request as path, a space, and query; the check sends the
        // version, the channel and the force flag.
        assertEquals("/check version=1&channel=meituan&force=false", server.requests.get(0));
        // The first 14 characters are the patch path plus the space, so whatever query the
        // download adds is ignored.
        assertEquals("/update.patch ", server.requests.get(1).substring(0, 14));
        // The listener reports states 4 through 7 in this order; 7 is also what ends the wait.
        assertEquals(Arrays.asList(4, 5, 6, 7), states);
        assertInstalledNewApk();
        assertEquals("meituan", com.meituan.android.walle.d.a(new File(StorageUtils.getApkPath(app))).get("channel"));
        assertEquals("v", com.meituan.android.walle.d.a(new File(StorageUtils.getApkPath(app))).get("k"));
        // The downloaded patch file no longer exists once the merged APK has been written.
        assertTrue(!new File(StorageUtils.getPatchPath(app)).exists());
    }

    @Test public void patchWithWrongMd5FallsBackToFullApk() throws Exception {
        // "0123" cannot equal the 32-character MD5 of the patch, so the patch is rejected and the
        // third request the server sees is for the full APK.
        server.versionJson = versionJson("0123");
        checkAndUpdate(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("/app.apk null", server.requests.get(2));
        assertInstalledNewApk();
    }

    @Test public void failedFullDownloadReportsError() throws Exception {
        // The full APK URL now points to a path the server was never given, so the fallback
        // download fails; state 8 ends the wait and must be the last state reported.
        server.versionJson = versionJson("0123").replace("app.apk", "gone.apk");
        checkAndUpdate(() -> states.contains(8));
        assertEquals(8, (int) states.get(states.size() - 1));
    }
}
