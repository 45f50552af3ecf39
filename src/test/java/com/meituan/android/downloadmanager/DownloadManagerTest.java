/*
 * Tests DownloadManager tasks against a local UpdateServer. A download cut midway fails and then
 * resumes with a Range request to produce the full file. A missing file fails without a start
 * event. A task cancelled before it runs reports nothing. Callbacks are recorded as strings in
 * events, and runAndWait runs a task on the executor while idling the main looper until enough
 * results arrive.
 */
package com.meituan.android.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.meituan.android.downloadmanager.callback.DownloadCallback;
import com.meituan.android.downloadmanager.model.DownloadInfo;
import com.meituan.android.uptodate.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private UpdateServer server;
    private final List<String> events = new ArrayList<>();

    @Before public void setUp() throws Exception {
        // Marks external storage as mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        server = new UpdateServer();
        // Clearing the singleton gives each test a manager made with its own application context.
        java.lang.reflect.Field f = DownloadManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After public void tearDown() { server.stop(); }

    private final DownloadCallback callback = new DownloadCallback() {
        @Override public void onStart(long size) { events.add("start " + size); }
        @Override public void onProgress(long written, long count) { }
        @Override public void onSuccess(String path) { events.add("success " + path); }
        @Override public void onFailure() { events.add("failure"); }
        @Override public void onTimeout() { events.add("timeout"); }
    };

    private void runAndWait(DownloadManager manager, DownloadInfo info, int results) throws Exception {
        // Registering the task under its URL mirrors what the manager does. The success test later
        // checks that a finished task is removed.
        DownloadManager.DownloadTask task = manager.new DownloadTask(info, callback);
        manager.downloadTasks.put(info.url, task);
        ExecutorManager.getInstance().execute(task);
        long end = System.currentTimeMillis() + 10000;
        // Loops for up to 10 s, idling the main looper so callbacks posted there can run. events
        // keeps growing across calls, so results is a total, not a per-call count.
        while (resultCount() < results && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int resultCount() {
        int n = 0;
        for (String e : events) {
            // Start events are not results. Success, failure and timeout are.
            if (!e.startsWith("start")) n++;
        }
        return n;
    }

    @Test public void droppedDownloadResumesWithRangeRequest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] apk = new byte[200000];
        // A fixed seed makes the 200000 bytes the same on every run.
        new java.util.Random(1).nextBytes(apk);
        server.put("/app.apk", apk);
        // The first response is cut after 70000 bytes, and later responses are complete.
        server.cutOnce("/app.apk", 70000);
        DownloadManager manager = DownloadManager.getInstance(context);
        DownloadInfo info = new DownloadInfo();
        info.url = UpdateServer.BASE + "app.apk";
        info.state = 1;

        runAndWait(manager, info, 1);
        // start reports the full length, 200000, even though the response was cut.
        assertEquals("[start 200000, failure]", events.toString());
        assertEquals(4, info.state);

        // 2 because the earlier failure is still in events. The success is the second result.
        runAndWait(manager, info, 2);
        // The resumed request asks for bytes from 70000, where the cut left off.
        assertEquals("/app.apk bytes=70000-", server.requests.get(1));
        assertEquals("start 200000", events.get(2));
        String path = events.get(3).substring("success ".length());
        // The saved file must equal the served bytes exactly, so the two parts were joined without
        // gaps or overlap.
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
        assertEquals(5, info.state);
        assertTrue(manager.downloadTasks.isEmpty());
    }

    @Test public void missingFileFailsAndCancelledTaskReportsNothing() throws Exception {
        DownloadManager manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        DownloadInfo info = new DownloadInfo();
        info.url = UpdateServer.BASE + "none.apk";
        // none.apk was never put on the server, so the only event is a failure, with no start.
        runAndWait(manager, info, 1);
        assertEquals("[failure]", events.toString());

        server.put("/app.apk", new byte[10]);
        info.url = UpdateServer.BASE + "app.apk";
        DownloadManager.DownloadTask task = manager.new DownloadTask(info, callback);
        // Cancelled before run, so running the task adds no event, even after idling the main
        // looper.
        DownloadManager.DownloadTask.cancel(task);
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[failure]", events.toString());
        assertEquals(3, info.state);
    }
}
