/*
 * Runs the Babel facade against a local log server and a Horn config server that share one
 * HttpServer. It checks three paths: cached logs that flush at the threshold, local logs written
 * to a day file, and a Horn config that mutes a tag and changes the threshold.
 * KiteFlyStatics.reset before each test puts the threshold back to 10 and clears the SDK
 * singletons.
 */
package com.meituan.android.common.babel;

import static com.meituan.android.common.kitefly.KiteFlyStatics.cachedRows;
import static com.meituan.android.common.kitefly.KiteFlyStatics.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meituan.android.common.horn.HornServer;
import com.meituan.android.common.kitefly.KiteFlyStatics;
import com.meituan.android.common.kitefly.Log;
import com.meituan.android.common.kitefly.LogServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BabelTest {
    private Application app;
    private HttpServer http;
    private LogServer logServer;
    private HornServer hornServer;

    @Before
    public void setUp() throws Exception {
        KiteFlyStatics.reset();
        app = RuntimeEnvironment.getApplication();
        // One listener carries both the log upload and the Horn endpoints.
        http = LogServer.listen();
        logServer = new LogServer(http);
        hornServer = new HornServer(http);
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    /**
     * True once any uploaded entry has the given type, which is the tag passed to Babel.
     */
    private boolean received(String type) {
        for (JSONObject e : logServer.entries()) {
            if (type.equals(e.optString("type"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void logsAndCaughtExceptionsAreCachedThenFlushedToTheLogServer() throws Exception {
        Babel.initSDK(app, "rigger-app", "sig");
        // real-time logs go out at once, off Wi-Fi too
        Babel.logRT("job1-rt", "now");
        waitFor(() -> received("job1-rt"));
        for (int i = 0; i < 9; i++) {
            Babel.log("job1", "line " + i);
        }
        // Ten is the threshold, so nine ordinary logs stay in the cache and only the real-time one
        // has reached the server.
        waitFor(() -> cachedRows(app) == 9);
        assertEquals(1, logServer.entries().size());

        Babel.log(new IllegalStateException("boom"));
        // After the exception log the server holds eleven entries and the cache is empty: the
        // real-time log, the nine lines in order, then the exception at index 10.
        waitFor(() -> logServer.entries().size() == 11);
        waitFor(() -> cachedRows(app) == 0);
        List<JSONObject> entries = logServer.entries();
        JSONObject crash = entries.get(10);
        assertEquals("catchexception", crash.getString("type"));
        assertTrue(crash.getString("log").contains("IllegalStateException: boom"));
        assertEquals("line 0", entries.get(1).getString("log"));
        // Cached uploads carry the token "rigger-kitefly-token" and a non-empty device id in their
        // env block.
        assertEquals("rigger-kitefly-token", entries.get(1).getJSONObject("env").getString("token"));
        assertFalse(entries.get(0).getJSONObject("env").getString("deviceId").isEmpty());
    }

    @Test
    public void localLogsGoToTodaysFileOnly() throws Exception {
        Babel.init(app);
        Babel.logLocal("job2", "kept here");
        // The day file is named from today's date in yyyy_MM_dd form under
        // cacheDir/kitefly_pickup.
        String day = new SimpleDateFormat("yyyy_MM_dd", Locale.CHINA).format(new Date());
        File file = new File(app.getCacheDir(), "kitefly_pickup/" + day + ".txt");
        waitFor(file::exists);
        waitFor(() -> file.length() > 0);
        // A non-empty file may still be mid-write, so the test waits briefly before deserializing
        // the first Log.
        Thread.sleep(200);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            assertEquals("job2", ((Log) in.readObject()).getTag());
        }
        // Local logs neither enter the cache database nor reach the server.
        assertEquals(0, cachedRows(app));
        assertFalse(received("job2"));
    }

    @Test
    public void hornConfigMutesTagsAndSetsTheFlushThreshold() throws Exception {
        // The config is served before init so the first fetch applies it; the "pickup" entry's
        // report_threshold of 1 is what the wait on threshold() checks.
        hornServer.serve("babel", -1, "{\"pickup\":{\"direct\":{\"report_threshold\":1,\"report_gap\":5},\"pick\":{}},"
                + "\"muted\":{\"direct\":{\"toggle\":false}}}");
        Babel.init(app);
        waitFor(() -> KiteFlyStatics.threshold() == 1);

        // With threshold 1 the "heard" log goes out on its own, and once it has arrived, "muted",
        // sent before it, still has not been received.
        Babel.log("muted", "dropped");
        Babel.log("heard", "sent alone");
        waitFor(() -> received("heard"));
        assertFalse(received("muted"));
    }
}
