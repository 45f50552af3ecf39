/*
 * Tests how cached data leaves the SDK: load-time metrics posted on a timer, crashes, ANRs and
 * caught exceptions sent to report and upload servers, a refused crash kept in the database, and
 * stored traffic and session data posted when config arrives. Every test gets the all-on config.
 * Because the crash collector replaces the default uncaught-exception handler, setup saves the
 * previous handler and teardown puts it back.
 */
package com.meituan.android.common.performance.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;

import com.meituan.android.common.performance.PerfServers;
import com.meituan.android.common.performance.PerfTestSupport;
import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.cache.CacheManagerFactory;
import com.meituan.android.common.performance.statistics.crash.CrashEntity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.time.Duration;

// the SDK on its own, without the app that starts it
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private PerfServers servers;
    private Thread.UncaughtExceptionHandler previous;

    @Before
    public void setUp() throws Exception {
        PerfTestSupport.reset();
        // Saved because init installs the SDK's own crash handler as the default.
        previous = Thread.getDefaultUncaughtExceptionHandler();
        servers = PerfServers.start();
        servers.serveConfig(PerfTestSupport.CONFIG_ON);
    }

    @After
    public void tearDown() throws Exception {
        servers.stop();
        PerfTestSupport.reset();
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @Test
    public void cachedMetricsArePostedEveryMinute() throws Exception {
        PerfTestSupport.init();
        PerfTestSupport.awaitConfig();
        PerformanceManager.loadTimePerformanceStart("page.Main");
        Thread.sleep(20);
        PerformanceManager.loadTimePerformanceFlagTotalLoadTime("page.Main");
        PerformanceManager.loadTimePerformanceEnd("page.Main");
        // No post after 59 s, one after 61 s, so the upload runs between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(servers.await("metrics.collector.example", 500));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PerfServers.Received received = servers.await("metrics.collector.example", 10000);
        assertNotNull(received);
        assertEquals("/api/collect", received.path);
        JSONObject body = new JSONObject(received.body);
        assertEquals("token-1", body.getJSONObject("env").getString("token"));
        // Timer entries are sent in the tsd array of the collect body.
        JSONObject entry = body.getJSONArray("tsd").getJSONObject(0);
        assertEquals("timer", entry.getString("type"));
        assertEquals("page.Main", entry.getJSONObject("tags").getString("pageName"));
    }

    @Test
    public void crashesAnrsAndCaughtExceptionsAreUploaded() throws Exception {
        final Throwable[] passedOn = new Throwable[1];
        // This handler is set before init. The SDK's handler must pass the crash on to it, which
        // the assertSame below checks.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        PerfTestSupport.init();
        PerfTestSupport.awaitConfig();

        IllegalStateException boom = new IllegalStateException("boom");
        // The SDK handler is called directly instead of really throwing, so the test thread keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertSame(boom, passedOn[0]);
        // ANRs: a traced one, a trace-less repeat of it within 5 s (dropped) and one 5001 ms away
        anr("anr-traced", "/data/anr/traces.txt", 10000);
        // 14000 is 4000 ms after the traced ANR at 10000, so it is dropped. 15001 is 5001 ms after
        // it, so it is kept.
        anr("anr-repeat", null, 14000);
        anr("anr-later", null, 15001);
        CrashEntity caught = new CrashEntity();
        caught.setLog("caught-1");
        caught.setTs(20000);
        StoreCrashDao.addCrashData(caught);

        // Starts the crash report run, which sends the stored crashes, ANRs and caught exceptions.
        CacheManagerFactory.getInstance().startCrashReport();
        PerfServers.Received crash = servers.await("report.example", 10000);
        assertEquals("/data/collect.json", crash.path);
        assertTrue(crash.body.startsWith("type=stat&content="));
        // 18 is the length of "type=stat&content=". The rest is URL-encoded JSON.
        JSONObject content = new JSONObject(URLDecoder.decode(crash.body.substring(18), "UTF-8"));
        assertEquals("rigger", content.getString("appnm"));
        JSONObject event = content.getJSONArray("evs").getJSONObject(0);
        assertEquals("crash", event.getString("nm"));
        assertTrue(event.getJSONObject("val").getString("log").contains("boom"));

        long end = System.currentTimeMillis() + 10000;
        while (servers.receivedBy("upload.example").size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The two upload bodies are joined, so the checks hold whichever order they arrived in.
        String logs = servers.receivedBy("upload.example").get(0).body + servers.receivedBy("upload.example").get(1).body;
        assertTrue(logs.contains("anr-traced") && logs.contains("anr-later"));
        assertFalse(logs.contains("anr-repeat"));
        assertTrue(logs.contains("caught-1"));
        // rows go once the collectors took them
        for (end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !(CrashDao.getCrashData().isEmpty() && AnrDao.getAnrData().isEmpty()
                && StoreCrashDao.getCrashData().isEmpty()); ) {
            Thread.sleep(20);
        }
        assertTrue(CrashDao.getCrashData().isEmpty());
        assertTrue(AnrDao.getAnrData().isEmpty());
        assertTrue(StoreCrashDao.getCrashData().isEmpty());
    }

    @Test
    public void aRefusedCrashStaysStoredWhenAnotherIsTaken() throws Exception {
        PerfTestSupport.init();
        PerfTestSupport.awaitConfig();
        // Two stored crashes. The server refuses only the body containing "crash-refused".
        for (String guid : new String[] {"crash-taken", "crash-refused"}) {
            CrashEntity entity = new CrashEntity();
            entity.setGuid(guid);
            CrashDao.addCrashData(entity);
        }
        servers.refuseBodiesWith("crash-refused");
        CacheManagerFactory.getInstance().startCrashReport();
        // Waits for both report requests and for at least one row to be removed. Only the accepted
        // crash may be deleted.
        PerfTestSupport.awaitMain(() -> servers.receivedBy("report.example").size() == 2
                && CrashDao.getCrashData().size() < 2);
        assertEquals(1, CrashDao.getCrashData().size());
        assertEquals("crash-refused", CrashDao.getCrashData().get(0).getGuid());
    }

    /**
     * Writes an ANR row straight into the tb_anr table. A null trace_file makes an ANR without a
     * trace.
     */
    private static void anr(String guid, String traceFile, long ts) {
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("trace_file", traceFile);
        values.put("short_msg", "Input dispatching timed out");
        values.put("ts", ts);
        CacheDBHelper.getInstance().insert("tb_anr", values);
    }

    @Test
    public void sessionsAreUploadedWhenTheConfigArrives() throws Exception {
        // Config is not awaited here, so the traffic row and the session are in place before the
        // reply comes back.
        PerfTestSupport.init();
        TrafficSessionDao.addTrafficSessionData("{\"type\":\"counter\",\"metrics\":{\"mobile.traffic.rx\":42}}");
        SessionManager.getInstance().registerSession(new ISession() {
            @Override
            public String getKey() {
                return "test.logs";
            }

            @Override
            public String getSession() {
                // Only the database copy of the session is given, and clearDB does nothing, so the
                // upload must come from getSessionFromDB.
                return null;
            }

            @Override
            public String getSessionFromDB() {
                return "{\"type\":\"log\",\"log\":\"session-1\"}";
            }

            @Override
            public void clearDB() {
            }

            @Override
            public String getType() {
                return "logs";
            }
        });
        PerfTestSupport.awaitConfig();

        PerfServers.Received received = servers.await("collect.example", 10000);
        assertEquals("/api/collect", received.path);
        JSONObject body = new JSONObject(received.body);
        assertEquals("uuid-1", body.getJSONObject("env").getString("uuid"));
        assertEquals("session-1", body.getJSONArray("logs").getJSONObject(0).getString("log"));
        // The 42 comes from the traffic row stored above, sent in the tsd array of the same
        // request.
        assertEquals(42, body.getJSONArray("tsd").getJSONObject(0).getJSONObject("metrics").getInt("mobile.traffic.rx"));
    }
}
