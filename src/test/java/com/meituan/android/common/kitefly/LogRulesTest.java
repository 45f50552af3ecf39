/*
 * Tests the kitefly pipeline pieces directly, without the Babel facade: Throttler's blacklisting
 * and error isolation, ProcessLock ownership, LogCacheProcessor's flush rules and loss-ratio
 * counting, and LogPickupProcessor's local day files. Uploads go to a local LogServer whose status
 * code the tests switch, and the active network is faked through the ConnectivityManager shadow.
 * reset() in setUp restores the threshold of 10 and the gap of 5 that the counts depend on.
 */
package com.meituan.android.common.kitefly;

import static com.meituan.android.common.kitefly.KiteFlyStatics.cachedRows;
import static com.meituan.android.common.kitefly.KiteFlyStatics.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meituan.android.common.kitefly.utils.CommonUtils;
import com.meituan.android.common.kitefly.utils.ProcessLock;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

// the SDK on its own, without the app that starts it
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class LogRulesTest {
    private Application app;
    private HttpServer http;
    private LogServer server;

    @Before
    public void setUp() throws Exception {
        KiteFlyStatics.reset();
        app = RuntimeEnvironment.getApplication();
        http = LogServer.listen();
        server = new LogServer(http);
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    /**
     * Makes the given connection type the active, connected network, so tests can switch between
     * Wi-Fi and mobile behaviour.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * A minimal status 1 log whose timestamp the throttling test controls.
     */
    private static Log log(String tag, long ts) {
        return new Log.Builder("text").tag(tag).status(1).ts(ts).build();
    }

    @Test
    public void fullQueueBlacklistsOnlyTagsBothFrequentAndBursty() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        final Map<String, Integer> seen = new ConcurrentHashMap<>();
        // The consumer blocks on the latch before counting, so the queue fills while the test
        // watches the blacklist.
        LogProcessor sink = new LogProcessor(app, new LogCacher(app), null) {
            @Override
            boolean process(Log log) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                seen.merge(log.tag, 1, Integer::sum);
                return true;
            }
        };
        Throttler throttler = new Throttler(app, sink);
        long ts = System.currentTimeMillis();
        // One log is held by the blocked consumer, 500 fill the queue: 250 spread over 2.5 s, 250
        // at one instant; the next one finds the queue full.
        for (int i = 0; i < 251; i++) {
            // Ten milliseconds apart, these 251 logs span 2.5 s.
            throttler.reportThrottle(log("spread-rule", ts + i * 10));
        }
        for (int i = 0; i < 251; i++) {
            throttler.reportThrottle(log("burst-rule", ts));
        }
        // Sent after the queue is full; the burst-rule ones must not reach the sink.
        for (int i = 0; i < 10; i++) {
            throttler.reportThrottle(log("burst-rule", ts));
            throttler.reportThrottle(log("spread-rule", ts));
        }
        Field field = Throttler.class.getDeclaredField("blackList");
        field.setAccessible(true);
        // The static set is read live through reflection, so waitFor sees the throttler's later
        // additions.
        Set<?> blackList = (Set<?>) field.get(null);
        waitFor(() -> blackList.contains("burst-rule"));
        // The latch is released only after the blacklist decision, and every held log is then
        // drained.
        release.countDown();
        // Every spread-rule log arrives, 251 plus the 10 extra, even though those 10 share one
        // timestamp. burst-rule stays at the 251 sent before the queue overflowed.
        waitFor(() -> seen.getOrDefault("spread-rule", 0) == 261);
        assertFalse(blackList.contains("spread-rule"));
        assertEquals(251, (int) seen.get("burst-rule"));
    }

    @Test
    public void aLogThatThrowsDoesNotStopTheOnesAfterIt() throws Exception {
        final Set<String> seen = ConcurrentHashMap.newKeySet();
        // The first log throws inside the consumer, and the second must still be processed, so the
        // consuming loop survives the exception.
        Throttler throttler = new Throttler(app, new LogProcessor(app, new LogCacher(app), null) {
            @Override
            boolean process(Log log) {
                if ("bad".equals(log.tag)) {
                    throw new IllegalStateException("bad log");
                }
                return seen.add(log.tag);
            }
        });
        throttler.reportThrottle(log("bad", 1L));
        throttler.reportThrottle(log("good", 1L));
        waitFor(() -> seen.contains("good"));
    }

    @Test
    public void processLockIsRefusedToAnotherThreadButNotToItsHolder() throws Exception {
        ProcessLock held = lockWhenFree();
        // The holding thread may take the lock again and close that nested lock without losing its
        // own hold, as the other thread's refusal shows.
        ProcessLock.lock(app).close();
        final Throwable[] refused = new Throwable[1];
        Thread other = new Thread(() -> {
            try {
                ProcessLock.lock(app).close();
            } catch (Throwable e) {
                refused[0] = e;
            }
        });
        other.start();
        other.join();
        held.close();
        // Another thread is refused with an IOException while the lock is held; after close, a
        // fresh acquisition succeeds.
        assertTrue(refused[0] instanceof IOException);
        lockWhenFree().close();
    }

    /** Background threads of earlier tests may still hold the lock for a moment. */
    private ProcessLock lockWhenFree() throws Exception {
        // A one-element array carries the lock out of the lambda, and each IOException just makes
        // waitFor try again.
        final ProcessLock[] lock = new ProcessLock[1];
        waitFor(() -> {
            try {
                lock[0] = ProcessLock.lock(app);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return lock[0];
    }

    @Test
    public void cachedLogsFlushAtStartAtTheThresholdOnBackgroundAndOnWifiAtOnce() throws Exception {
        LogCacher cacher = new LogCacher(app);
        LogUploader uploader = new LogUploader(app, null);
        // A row left in the cache before the processor exists stands for a previous run.
        cacher.insertLog(log("left-from-last-run", 1L));
        network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the first log is sent at once together with the leftover row, and both leave
        // the cache.
        new LogCacheProcessor(app, cacher, uploader).process(log("wifi", 1L));
        waitFor(() -> server.entries().size() == 2);
        waitFor(() -> cachedRows(app) == 0);

        network(ConnectivityManager.TYPE_MOBILE);
        LogCacheProcessor processor = new LogCacheProcessor(app, cacher, uploader);
        // On mobile, nine logs stay cached below the threshold of 10.
        for (int i = 0; i < 9; i++) {
            processor.process(log("cell", 1L));
        }
        assertEquals(2, server.entries().size());
        assertEquals(9, cachedRows(app));
        // The tenth log flushes all ten before process returns, as the immediate asserts show: 2 +
        // 10 = 12 entries.
        processor.process(log("cell", 1L));
        assertEquals(12, server.entries().size());
        assertEquals(0, cachedRows(app));

        // A refused upload keeps the rows.
        server.answer(500);
        // With the server answering 500, the upload at the tenth log fails and all ten rows
        // remain.
        for (int i = 0; i < 10; i++) {
            processor.process(log("kept", 1L));
        }
        assertEquals(10, cachedRows(app));

        // The app's last activity stops: the cache is flushed (no wait since the last flush).
        server.answer(200);
        LogProcessor.REQUEST_GAP = 0;
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping the only activity puts the app in the background, which flushes the
        // ten kept rows: 12 + 10 = 22 entries.
        activity.pause().stop();
        waitFor(() -> server.entries().size() == 22);
        waitFor(() -> cachedRows(app) == 0);
    }

    @Test
    public void lossRatioCountsOnlyLogsTheServerTook() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        LogCacheProcessor processor = new LogCacheProcessor(app, new LogCacher(app), new LogUploader(app, null));
        Throttler throttler = new Throttler(app, processor);
        // Deploying this config turns on loss and index counting, with threshold 10 and gap 5.
        new PickupCacher(app, processor).deploy("{\"direct\":{\"report_threshold\":10,\"report_gap\":5,"
                + "\"calculate_loss\":true,\"calculate_index\":true},\"pick\":{}}");
        // The counters live in a per-process preferences file: "happen" counts logs produced and
        // "report" counts logs the server took.
        SharedPreferences counts = app.getSharedPreferences("KITEFLY_DEBUG_" + CommonUtils.obtainProcessName(app), 0);

        throttler.reportThrottle(log("ratio-ok", 0L));
        // On Wi-Fi the first log is uploaded at once, so report reaches 1.
        waitFor(() -> counts.getInt("report", 0) == 1);
        server.answer(500);
        throttler.reportThrottle(log("ratio-lost", 0L));
        // the lost log and one ratio sample per upload wait in the cache
        waitFor(() -> cachedRows(app) == 3);
        // One of two logs taken gives a loss ratio of 0.5.
        assertEquals(0.5, LostRatioStatistics.LOSSRATIO, 0);
        assertEquals(2, counts.getInt("happen", 0));
        assertEquals(1, counts.getInt("report", 0));

        server.answer(200);
        // With the server back, flushing the cache sends the lost log and both samples. report
        // rises by only one, so ratio samples are not counted as reported logs.
        assertTrue(processor.reportCachedLog());
        assertEquals(2, counts.getInt("report", 0));
        int samples = 0;
        for (JSONObject e : server.entries()) {
            if ("KiteflyRatio".equals(e.getString("type"))) {
                samples++;
                assertTrue(e.getJSONObject("tags").has("report_result"));
            }
        }
        // Each upload attempt left one KiteflyRatio sample, and each sample carries a
        // report_result tag.
        assertEquals(2, samples);
    }

    @Test
    public void localLogsAppendToTheDayFileAndKeepSevenDays() throws Exception {
        File dir = new File(app.getCacheDir(), "kitefly_pickup");
        assertTrue(dir.mkdirs());
        for (int i = 1; i <= 7; i++) {
            // Seven older files whose modification times increase with i, so the first one is the
            // oldest.
            File old = new File(dir, "2020_01_0" + i + ".txt");
            assertTrue(old.createNewFile());
            old.setLastModified(1_000_000_000L * i);
        }
        LogPickupProcessor processor = new LogPickupProcessor(app, new LogCacher(app), null);
        assertTrue(processor.process(new Log.Builder("first").tag("day").status(2).build()));
        assertTrue(processor.process(new Log.Builder("second").tag("day").status(2).build()));

        String today = new SimpleDateFormat("yyyy_MM_dd", Locale.CHINA).format(new Date()) + ".txt";
        // Writing today's file would make eight, so the oldest file is deleted to keep seven.
        assertEquals(7, dir.list().length);
        assertFalse(new File(dir, "2020_01_01.txt").exists());
        // Both logs were appended to one file as serialized Log objects and read back in write
        // order.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, today)))) {
            assertEquals("first", ((Log) in.readObject()).log);
            assertEquals("second", ((Log) in.readObject()).log);
        }
    }
}
