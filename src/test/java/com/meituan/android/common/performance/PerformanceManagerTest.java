package com.meituan.android.common.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.meituan.android.common.performance.common.ConfigCallback;
import com.meituan.android.common.performance.common.ConfigurationManager;
import com.meituan.android.common.performance.statistics.LoadingTime.LoadingTimeStatisticsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PerformanceManagerTest {
    private static final String LOAD_TIME = "com.meituan.android.common.performance.statistics.LoadingTime.LoadingTimeStatistics";
    private PerfServers servers;

    @Before
    public void setUp() throws Exception {
        PerfTestSupport.reset();
        servers = PerfServers.start();
    }

    @After
    public void tearDown() throws Exception {
        servers.stop();
        PerfTestSupport.reset();
    }

    private void initWithConfig(String config) throws Exception {
        servers.serveConfig(config);
        final boolean[] back = new boolean[1];
        PerfTestSupport.init();
        ConfigurationManager.registConfigCallback(new ConfigCallback() {
            @Override
            public void onConfigBack() {
                back[0] = true;
            }
        });
        PerfTestSupport.awaitMain(() -> back[0] || !LoadingTimeStatisticsManager.getInstance().isInit());
    }

    @Test
    public void pageLoadTimeIsStoredOnlyAfterInit() throws Exception {
        PerformanceManager.loadTimePerformanceStart("page.Before");
        PerformanceManager.loadTimePerformanceFlagTotalLoadTime("page.Before");
        PerformanceManager.loadTimePerformanceEnd("page.Before");
        initWithConfig(PerfTestSupport.CONFIG_ON);

        PerformanceManager.loadTimePerformanceStart("page.Main");
        Thread.sleep(30);
        PerformanceManager.loadTimePerformanceFlagGuiLoadTime("page.Main");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(30);
        PerformanceManager.loadTimePerformanceFlagTotalLoadTime("page.Main");
        PerformanceManager.loadTimePerformanceEnd("page.Main");

        List<JSONObject> stored = PerfTestSupport.drain(LOAD_TIME);
        assertEquals(1, stored.size());
        JSONObject json = stored.get(0);
        assertEquals("page.Main", json.getJSONObject("tags").getString("pageName"));
        long gload = json.getJSONObject("metrics").getLong("mobile.view.gload");
        long tload = json.getJSONObject("metrics").getLong("mobile.view.tload");
        assertTrue(gload >= 30 && tload >= gload + 30);
    }

    public static class SlowActivity extends Activity {
        @Override
        protected void onStart() {
            super.onStart();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void everyActivityIsTimedOnceWatched() throws Exception {
        initWithConfig(PerfTestSupport.CONFIG_ON);
        ActivityController<SlowActivity> controller = Robolectric.buildActivity(SlowActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();

        List<JSONObject> stored = PerfTestSupport.drain(LOAD_TIME);
        assertEquals(1, stored.size());
        assertEquals(SlowActivity.class.getName(), stored.get(0).getJSONObject("tags").getString("pageName"));
        assertTrue(stored.get(0).getJSONObject("metrics").getLong("mobile.view.gload") >= 20);
    }

    @Test
    public void sampleMissReleasesEveryCollector() throws Exception {
        initWithConfig(PerfTestSupport.CONFIG_ON.replace("\"sampleHit\":true", "\"sampleHit\":false"));
        assertFalse(LoadingTimeStatisticsManager.getInstance().isInit());
        PerformanceManager.loadTimePerformanceStart("page.Main");
        PerformanceManager.loadTimePerformanceEnd("page.Main");
        assertTrue(PerfTestSupport.drain(LOAD_TIME).isEmpty());
        assertEquals("token-1", queryValue(servers.receivedBy("perf.config.example").get(0).query, "token"));
    }

    private static String queryValue(String query, String key) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }
}
