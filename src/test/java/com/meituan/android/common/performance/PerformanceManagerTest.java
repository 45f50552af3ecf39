/*
 * Robolectric tests of the performance SDK started without a host app. Each test gets fresh
 * servers and has static state reset before and after. Most tests set a config reply, start the
 * SDK, wait for the reply to be handled, drive a collector and then drain its cache to check the
 * stored JSON. They cover load-time recording, concurrent tag flags, activity timing, FPS while
 * scrolling, app startup periods, and how sample misses, switches, missing config, bad replies and
 * the config timeout decide which collectors stay on.
 */
package com.meituan.android.common.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.os.Looper;

import android.support.v7.widget.RecyclerView;

import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.statistics.LoadingTime.LoadingTimeStatisticsManager;
import com.meituan.android.common.performance.statistics.LoadingTime.PeriodsTimes;
import com.meituan.android.common.performance.statistics.crash.CrashStatisticsManager;
import com.meituan.android.common.performance.statistics.fps.FpsStatisticsManager;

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
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

// the SDK on its own, without the app that starts it
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class PerformanceManagerTest {
    /**
     * Caches are keyed by the statistics class name, so these strings must match the class names
     * exactly.
     */
    private static final String APP_TIME = "com.meituan.android.common.performance.statistics.LoadingTime.AppTimeStatistics";
    private static final String LOAD_TIME = "com.meituan.android.common.performance.statistics.LoadingTime.LoadingTimeStatistics";
    private PerfServers servers;

    @Before
    public void setUp() throws Exception {
        // Resetting before the servers start keeps state left by an earlier failed test out of
        // this one.
        PerfTestSupport.reset();
        servers = PerfServers.start();
    }

    @After
    public void tearDown() throws Exception {
        servers.stop();
        PerfTestSupport.reset();
    }

    private void initWithConfig(String config) throws Exception {
        // The reply must be set before init, because init is what sends the config request.
        servers.serveConfig(config);
        PerfTestSupport.init();
        PerfTestSupport.awaitConfig();
    }

    @Test
    public void pageLoadTimeIsStoredOnlyAfterInit() throws Exception {
        // These calls come before init. The later check for exactly one stored entry shows that
        // they are not kept.
        PerformanceManager.loadTimePerformanceStart("page.Before");
        PerformanceManager.loadTimePerformanceFlagTotalLoadTime("page.Before");
        PerformanceManager.loadTimePerformanceEnd("page.Before");
        initWithConfig(PerfTestSupport.CONFIG_ON);

        PerformanceManager.loadTimePerformanceStart("page.Main");
        // Each 30 ms sleep sets a lower bound for the checks below: gload at least 30, and tload
        // at least 30 more than gload.
        Thread.sleep(30);
        PerformanceManager.loadTimePerformanceFlagGuiLoadTime("page.Main");
        // Runs main-looper work queued by the GUI flag before the total flag is set.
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
        // For example, gload 31 with tload 62 passes, and gload 31 with tload 60 fails.
        assertTrue(gload >= 30 && tload >= gload + 30);
    }

    @Test
    public void aTagFlaggedBeforeARestartCountsAgain() throws Exception {
        initWithConfig(PerfTestSupport.CONFIG_ON);
        LoadingTimeStatisticsManager manager = LoadingTimeStatisticsManager.getInstance();
        // The tag is flagged once, then the page starts again. The same tag flagged after the
        // restart must count, so tload is measured from the second start and is at least the 20 ms
        // sleep.
        manager.statisticsStart("page.Tagged");
        manager.statisticsFlagTotalLoadTime("page.Tagged", "images");
        manager.statisticsStart("page.Tagged");
        Thread.sleep(20);
        manager.statisticsFlagTotalLoadTime("page.Tagged", "images");
        manager.statisticsEnd("page.Tagged");
        List<JSONObject> stored = PerfTestSupport.drain(LOAD_TIME);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).getJSONObject("metrics").getLong("mobile.view.tload") >= 20);
    }

    @Test
    public void tagsFlaggedFromSeveralThreadsAtOnce() throws Exception {
        initWithConfig(PerfTestSupport.CONFIG_ON);
        // A copy-on-write list because all three threads may add errors at the same time.
        List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread[] threads = new Thread[3];
        for (int t = 0; t < threads.length; t++) {
            // Each thread uses its own prefix, so 3 × 2000 = 6000 distinct tags hit the same page
            // at once. The test passes only if no thread throws.
            String prefix = "part" + t + "-";
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 2000; i++) {
                        LoadingTimeStatisticsManager.getInstance().statisticsFlagTotalLoadTime("page.Busy", prefix + i);
                    }
                } catch (Throwable e) {
                    errors.add(e);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /**
     * The 20 ms sleep in onStart gives the gload lower bound asserted below.
     */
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
        // setup drives the activity through create, start and resume. Pause, stop and destroy then
        // end the page, so exactly one entry is stored under the activity's class name.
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
        // Only the sample flag changes. A miss must leave the loading-time manager uninitialised,
        // and pages timed afterwards store nothing.
        initWithConfig(PerfTestSupport.CONFIG_ON.replace("\"sampleHit\":true", "\"sampleHit\":false"));
        assertFalse(LoadingTimeStatisticsManager.getInstance().isInit());
        PerformanceManager.loadTimePerformanceStart("page.Main");
        PerformanceManager.loadTimePerformanceEnd("page.Main");
        assertTrue(PerfTestSupport.drain(LOAD_TIME).isEmpty());
        // The config request must also carry the environment token in its query string.
        assertTrue(servers.receivedBy("perf.config.example").get(0).query.contains("token=token-1"));
    }

    @Test
    public void configSwitchesStopOnlyTheCollectorsTurnedOff() throws Exception {
        // Turning off loadtime and crash must stop only those two. FPS stays on and is checked
        // below.
        initWithConfig(PerfTestSupport.CONFIG_ON.replace("\"loadtime\":true", "\"loadtime\":false")
                .replace("\"crash\":true", "\"crash\":false"));
        assertFalse(LoadingTimeStatisticsManager.getInstance().isInit());
        // With crash off, the crash manager must not be the default uncaught-exception handler.
        assertNotSame(CrashStatisticsManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        RecyclerviewOnScrollListener listener = new RecyclerviewOnScrollListener();
        listener.setOnScrollerListener(list);
        listener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_DRAGGING);
        // Frame times step by 16666667 ns, one 60 Hz frame, from 0 to 483333343 ns.
        for (int frame = 0; frame < 30; frame++) {
            FpsStatisticsManager.getInstance().doFrame(frame * 16666667L);
        }
        // Advancing the shadow clock by 500 ms before idle gives the scroll its duration, so the
        // rate comes out just under 60.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        listener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        // The FPS statistics class is nested, hence the $ in its cache key.
        List<JSONObject> fps = PerfTestSupport.drain(FpsStatisticsManager.class.getName() + "$FpsStatistics");
        assertEquals(1, fps.size());
        double rate = fps.get(0).getJSONObject("metrics").getDouble("mobile.fps.scroll");
        // 30 frames in a little over 500 ms
        assertTrue(String.valueOf(rate), rate > 50 && rate <= 60);
    }

    @Test
    public void aReplyWithoutConfigKeepsTheSwitchesHeld() throws Exception {
        // The reply has no config object. The server-config flag must still be set and the current
        // config must not be null.
        initWithConfig("{\"status\":200,\"sampleHit\":true,\"apiError\":false}");
        assertTrue(Configuration.getInstance().getIsGetServerConfig());
        assertNotNull(Configuration.getInstance().getConfig());
    }

    @Test
    public void configFailureReleasesEverything() throws Exception {
        // An unparsable reply counts as a failure and must release the collectors.
        initWithConfig("not json");
        assertFalse(LoadingTimeStatisticsManager.getInstance().isInit());
    }

    @Test
    public void configTimeoutReleasesEverythingUnlessTheConfigArrived() throws Exception {
        // a listener set by someone else keeps the result from the manager: only the 90 s timeout acts
        Configuration.getInstance().setConfigCallbackListener(new Configuration.ConfigCallbackListener() {
            @Override
            public void onCall(boolean isServerConfig) {
            }
        });
        servers.serveConfig(PerfTestSupport.CONFIG_ON);
        PerfTestSupport.init();
        servers.await("perf.config.example", 5000);
        // Waits until the config has actually arrived. The manager never hears of it, so only the
        // timeout can act.
        PerfTestSupport.awaitMain(() -> Configuration.getInstance().getIsGetServerConfig());
        // 91 s is past the timeout. Because the config arrived, the collectors stay on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertTrue(LoadingTimeStatisticsManager.getInstance().isInit());

        // Reset lets the second init send a config request again.
        PerfTestSupport.reset();
        Configuration.getInstance().setConfigCallbackListener(new Configuration.ConfigCallbackListener() {
            @Override
            public void onCall(boolean isServerConfig) {
            }
        });
        servers.serveConfig("not json");
        PerfTestSupport.init();
        // The servers object keeps the first half's request, so two requests means the second one
        // has arrived.
        PerfTestSupport.awaitMain(() -> servers.receivedBy("perf.config.example").size() == 2);
        // 89 s with collectors still on, then 2 s more with them off, so the timeout falls between
        // 89 and 91 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        assertTrue(LoadingTimeStatisticsManager.getInstance().isInit());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(LoadingTimeStatisticsManager.getInstance().isInit());
    }

    @Test
    public void appStartupIsStoredWhenTheStartupPageShows() throws Exception {
        // These periods are flagged before init on the static PeriodsTimes. The second start at
        // 150 and the first end at 300 do not change the 100–400 span the later figures use.
        PeriodsTimes.flagPeriodsTimeStart(100);
        PeriodsTimes.flagPeriodsTimeStart(150);
        PeriodsTimes.flagPeriodsTimeEnd(300);
        PeriodsTimes.flagPeriodsTimeEnd(400);
        PeriodsTimes.flagResumeTimeStart(1000);
        PeriodsTimes.flagResumeTimeEnd(1200);
        PeriodsTimes.flagPeriodsTimeStart(1300);
        PeriodsTimes.flagPeriodsTimeEnd(1700);
        initWithConfig(PerfTestSupport.CONFIG_ON);
        // A GUI flag on any other page stores nothing for app startup.
        PerformanceManager.loadTimePerformanceFlagGuiLoadTime("page.Other");
        assertTrue(PerfTestSupport.drain(APP_TIME).isEmpty());
        PerformanceManager.loadTimePerformanceFlagGuiLoadTime("homepage");

        List<JSONObject> stored = PerfTestSupport.drain(APP_TIME);
        assertEquals(1, stored.size());
        JSONObject metrics = stored.get(0).getJSONObject("metrics");
        // periods 100-400 and 1300-1700; resume 1000-1200 after 300 ms of periods
        assertEquals(700, metrics.getLong("mobile.view.gload"));
        assertEquals(500, metrics.getLong("mobile.view.pload"));
    }
}
