/*
 * Helpers that start the performance SDK against local test servers, wait on the Robolectric main
 * looper, read back cached metrics and put static SDK state back between tests. Tests call reset,
 * then init, then awaitConfig, and call reset again in teardown. Every helper works on
 * process-wide statics: setStatic rewrites private static fields by reflection, so a renamed SDK
 * field fails here with NoSuchFieldException.
 */
package com.meituan.android.common.performance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.meituan.android.common.performance.cache.CacheManagerFactory;
import com.meituan.android.common.performance.cache.ICache;
import com.meituan.android.common.performance.common.ConfigCallback;
import com.meituan.android.common.performance.common.ConfigurationManager;
import com.meituan.android.common.performance.serialize.CacheDBHelper;
import com.meituan.android.common.performance.serialize.Environment;
import com.meituan.android.common.performance.serialize.StoreCrashDao;
import com.meituan.android.common.performance.serialize.TrafficSessionDao;
import com.meituan.android.common.performance.statistics.Entity;
import com.meituan.android.common.performance.statistics.LoadingTime.LoadingTimeStatisticsManager;
import com.meituan.android.common.performance.statistics.LoadingTime.PeriodsTimes;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the SDK against the stand-in servers and puts its process-wide state back after a test. */
public final class PerfTestSupport {
    /**
     * Tests build other replies by string-replacing a single switch, for example
     * "\"loadtime\":true", so each key must stay spelled exactly as here.
     */
    public static final String CONFIG_ON = "{\"status\":200,\"sampleHit\":true,\"apiError\":false,\"config\":"
            + "{\"page\":true,\"fps\":true,\"crash\":true,\"anr\":true,\"loadtime\":true,\"apptime\":true,\"traffic\":true}}";

    private PerfTestSupport() {
    }

    /**
     * Tests later look for these values in requests: token-1 in the config query and upload env,
     * uuid-1 in session uploads, and rigger as appnm in crash reports.
     */
    public static Environment environment() {
        Environment env = new Environment();
        env.setToken("token-1");
        env.setUuid("uuid-1");
        env.setAppnm("rigger");
        env.setAppVersion("1.0");
        return env;
    }

    /** Lets the SDK start again in this JVM: its config start runs once per process. */
    public static void reset() throws Exception {
        // Release runs first so collectors stop. Clearing mStarted lets the next init request
        // config again. A fresh set keeps startup periods flagged in one test out of the next.
        PerformanceManager.sampleRelease();
        setStatic(ConfigurationManager.class, "mStarted", false);
        setStatic(PeriodsTimes.class, "mPeriodsTimeSet", new HashSet<>());
    }

    public static void init() throws Exception {
        // Each test has its own Robolectric application, so init must run again per test.
        PerformanceManager.init((Application) RuntimeEnvironment.getApplication(), environment());
        // these DAOs keep the helper of the first test's application; each test has a new one
        setStatic(StoreCrashDao.class, "mDB", CacheDBHelper.getInstance());
        setStatic(TrafficSessionDao.class, "mDB", CacheDBHelper.getInstance());
    }

    /** Runs the main looper until the config result has been handled, hit, miss or failure. */
    public static void awaitConfig() throws Exception {
        // A one-element array lets the anonymous callback set a flag that the lambda below can
        // read.
        final boolean[] back = new boolean[1];
        ConfigurationManager.registConfigCallback(new ConfigCallback() {
            @Override
            public void onConfigBack() {
                back[0] = true;
            }
        });
        // The wait also ends once the loading-time manager is no longer initialised, so replies
        // that release the collectors do not make it time out.
        awaitMain(() -> back[0] || !LoadingTimeStatisticsManager.getInstance().isInit());
    }

    /** Runs the main looper until cond holds, for at most 10 s. */
    public static void awaitMain(Callable<Boolean> cond) throws Exception {
        // The limit is measured in wall-clock time, not the shadow clock, so idling the looper
        // never uses it up.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idle runs the tasks already queued on the main looper, and the 20 ms sleep gives
            // server and SDK worker threads time to post more before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Drains the cache registered under the statistics class name. */
    public static List<JSONObject> drain(String statisticsClass) {
        List<JSONObject> out = new ArrayList<>();
        // A missing cache gives an empty list. getAllData empties the cache, so a second drain
        // right after returns nothing.
        ICache<Entity> cache = CacheManagerFactory.getInstance().getCache(statisticsClass);
        if (cache != null) {
            List<Entity> entities = new ArrayList<>();
            cache.getAllData(entities);
            for (Entity e : entities) {
                out.add(e.toJson());
            }
        }
        return out;
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        // Passing null as the target only works because the field is static.
        f.set(null, value);
    }
}
