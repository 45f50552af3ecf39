/*
 * Tests Horn's registration, polling and kept config. A key served by HornServer reaches its
 * callback after registration, a scheduled alarm drives later polls, and after a simulated restart
 * the kept config arrives before any fetch. Alarms and the main looper are driven through
 * Robolectric shadows, so polls happen only when the test fires them.
 */
package com.meituan.android.common.horn;

import static com.meituan.android.common.kitefly.KiteFlyStatics.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.meituan.android.common.kitefly.KiteFlyStatics;
import com.meituan.android.common.kitefly.LogServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HornTest {
    private Application app;
    private HttpServer http;
    private HornServer server;

    @Before
    public void setUp() throws Exception {
        KiteFlyStatics.reset();
        app = RuntimeEnvironment.getApplication();
        // The application's start may have made the alarm manager that reset() dropped; a new
        // process would not keep its receiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction("com.meituan.android.common.horn.horn_poll")) {
                app.unregisterReceiver(wrapper.getBroadcastReceiver());
            }
        }
        http = LogServer.listen();
        server = new HornServer(http);
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    @Test
    public void registeredKeyGetsItsConfigAndChangesOnEachPoll() throws Exception {
        final List<String> seen = new CopyOnWriteArrayList<>();
        // The 2 matches the poll_duration noted below: a fetch on every second alarm tick.
        server.serve("switches", 2, "{\"on\":1}");
        Horn.init(app);
        Horn.register("switches", (success, content) -> seen.add(success + " " + content));
        // The callback gets the success flag and the content; the first fetch follows register.
        waitFor(() -> seen.size() == 1);
        assertEquals("true {\"on\":1}", seen.get(0));

        server.serve("switches", 2, "{\"on\":0}");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The repeating alarm is set to one minute.
        assertEquals(60 * 1000, alarm.interval);
        // poll_duration 2: the second tick fetches again
        alarms.fireAlarm(alarm);
        // Firing the alarm sends a broadcast, and idling the main looper delivers it. The sleep
        // gives a background fetch time to show up, so the count of 1 proves the first tick did
        // not fetch.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(1, server.fetches("switches"));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> seen.size() == 2);
        assertEquals("true {\"on\":0}", seen.get(1));

        // The next run gets the kept config at once, before any fetch.
        KiteFlyStatics.reset();
        http.stop(0);
        seen.clear();
        Horn.init(app);
        Horn.register("switches", (success, content) -> seen.add(success + " " + content));
        // The kept config is delivered synchronously inside register, so it is checked without
        // waiting.
        assertEquals("true {\"on\":0}", seen.get(0));
        waitFor(() -> seen.size() == 2);
        // The failing fetch then reports false with null content.
        assertEquals("false null", seen.get(1));
    }
}
