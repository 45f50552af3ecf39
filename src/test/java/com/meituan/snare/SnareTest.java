/*
 * Tests Snare's crash handling under Robolectric. A config registered with register2 gets a
 * CrashReport for an uncaught exception, and the exception is then handed on to the default
 * handler that was installed before. After unregister no more reports arrive, but the previous
 * handler still runs and the stored exception count still rises. The tests also check that a
 * report carries the extra info of its provider, that ReportLimitStrategy caps reports per type,
 * and that this strategy needs a named config.
 */
package com.meituan.snare;

import android.os.SystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meituan.snare.core.JavaCrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnareTest {

    @Test
    public void uncaughtCrashReachesReporterThenPreviousHandler() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<Throwable> previous = new ArrayList<>();
        // The JVM-wide default handler is saved here and restored in finally, so the replacement
        // below does not leak into other tests.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before register2 so that Snare finds this handler as the previous one and
        // chains to it; it records what reaches it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        final List<CrashReport> reports = new ArrayList<>();
        CrashHandlerConfig config = new CrashHandlerConfig.Builder(context, reports::add)
                .setName("test").setStrategy(new ReportLimitStrategy()).build();
        try {
            Snare.register2(config);
            final IllegalStateException boom = new IllegalStateException("boom");
            Thread t = new Thread(() -> { throw boom; });
            t.start();
            // join waits until the thread has died, and so until the uncaught exception has been
            // fully handled, before anything is asserted.
            t.join();
            assertEquals(1, reports.size());
            // A plain Java exception thrown on a thread is expected to be reported with type 1,
            // with the config's name written into the state log.
            assertEquals(1, reports.get(0).type);
            assertTrue(reports.get(0).stackTrace.contains("IllegalStateException: boom"));
            assertTrue(reports.get(0).stateLog.contains("handler:test"));
            assertSame(boom, previous.get(0));
            // The count is read back through the context, so it is kept outside the config and
            // keeps rising after the config is unregistered (2 below).
            assertEquals(1, Snare.getExceptionCount(context));

            Snare.unregister(config);
            Thread t2 = new Thread(() -> { throw new RuntimeException(); });
            t2.start();
            t2.join();
            // The unregistered config gets no second report, while the previous handler has now
            // seen both exceptions.
            assertEquals(1, reports.size());
            assertEquals(2, previous.size());
            assertEquals(2, Snare.getExceptionCount(context));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void reportCarriesTheExtraInfoOfItsProvider() {
        final List<CrashReport> reports = new ArrayList<>();
        final ExtraInfo extra = new ExtraInfo();
        CrashHandlerConfig config = new CrashHandlerConfig.Builder(RuntimeEnvironment.getApplication(), reports::add)
                .setExtraProvider(() -> extra).build();
        Snare.register2(config);
        try {
            // Calls the handler's static callback directly instead of crashing a thread, so the
            // report is made synchronously on the test thread.
            JavaCrashHandler.exceptionCallback.onException(Thread.currentThread(), new IllegalStateException());
            assertSame(extra, reports.get(0).extraInfo);
        } finally {
            Snare.unregister(config);
        }
    }

    @Test
    public void limitStrategyAllowsFiveReportsPerTypeInADay() {
        CrashHandlerConfig config = new CrashHandlerConfig.Builder(RuntimeEnvironment.getApplication(), r -> { })
                .setName("limit").setStrategy(new ReportLimitStrategy()).build();
        // A fresh strategy, separate from the one inside the config, so the calls below start from
        // an empty tally; the config supplies the name it needs.
        ReportLimitStrategy strategy = new ReportLimitStrategy();
        Throwable e = new RuntimeException();
        for (int i = 0; i < 5; i++) {
            // Each sleep moves Robolectric's paused clock forward one second, so the five reports
            // get distinct times inside the same day.
            SystemClock.sleep(1000); // the host's clock stands still unless moved
            assertTrue(strategy.shouldReport(1, Thread.currentThread(), e, config));
        }
        // The sixth type-1 report is refused. Type 2 is counted separately and allowed, and type 4
        // is expected to be refused on its first call.
        assertFalse(strategy.shouldReport(1, Thread.currentThread(), e, config));
        assertTrue(strategy.shouldReport(2, Thread.currentThread(), e, config));
        assertFalse(strategy.shouldReport(4, Thread.currentThread(), e, config));
    }

    @Test(expected = RuntimeException.class)
    public void limitStrategyNeedsAName() {
        // Build is expected to throw because ReportLimitStrategy is set without setName.
        new CrashHandlerConfig.Builder(RuntimeEnvironment.getApplication(), r -> { })
                .setStrategy(new ReportLimitStrategy()).build();
    }
}
