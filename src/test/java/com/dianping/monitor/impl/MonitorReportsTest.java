/*
 * Tests three report uploads against a BrokerServer. BaseMonitorService.pv3 posts a gzipped,
 * tab-separated command line. DnsMonitorService de-duplicates lines and flushes them when a
 * five-minute timer on the main looper fires. SpeedReporter posts page timings only while the base
 * switch is on. Each test stores its server in the field so @After can stop it.
 */
package com.dianping.monitor.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;


import com.dianping.logreportswitcher.LogReportSwitcher;
import com.dianping.logreportswitcher.utils.ConfigManager;
import com.dianping.monitor.MonitorUtils;
import com.dianping.networklog.NetworkTypeDetector;
import com.dianping.standin.BrokerServer;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MonitorReportsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BrokerServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void commandReportsArePostedGzippedToTheCommandBatchUrl() throws Exception {
        // HTTPS server on 443 for the reports.example host, which the monitor services post to.
        server = BrokerServer.https(443, "reports.example");
        new BaseMonitorService(context, 7, "u1").pv3(0L, "ping_timeout", 0, 1, -158, 0, 0, 0, "1.2.3.4");

        BrokerServer.Request request = server.await("/broker-service/commandbatch?v=3&p=7&unionId=u1");
        assertNotNull(request);
        String content = new String(MonitorUtils.gzipDecompress(request.body), "UTF-8");
        // Expected line: a numeric timestamp, the command, the pv3 arguments, then an empty field
        // and 0, all tab-separated and ending in a newline.
        assertTrue(content, content.matches("\\d+\tping_timeout\t0\t1\t-158\t0\t0\t0\t1\\.2\\.3\\.4\t\t0\n"));
    }

    @Test
    public void dnsLinesAreDedupedAndFlushedToTheHijackUrlAfterFiveMinutes() throws Exception {
        server = BrokerServer.https(443, "reports.example");
        DnsMonitorService service = DnsMonitorService.getInstance(context, 1);
        service.addReport("a.example 1.2.3.4");
        service.addReport("a.example 1.2.3.4");
        service.addReport("b.example 5.6.7.8");
        // 299 seconds is just under five minutes; the 300 ms sleep gives any upload time to
        // arrive, and none should.
        ShadowLooper.idleMainLooper(299, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertTrue(server.received.isEmpty());

        // One more second reaches 300 seconds and fires the flush.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BrokerServer.Request request = server.await("/broker-service/api/hijack?v=2");
        assertNotNull(request);
        // The form-encoded body lists the repeated a.example line once, followed by b.example.
        assertEquals("&content=a.example 1.2.3.4\nb.example 5.6.7.8\n", URLDecoder.decode(new String(request.body), "UTF-8"));
    }

    @Test
    public void pageTimingsArePostedOnlyWhenTheBaseSwitchIsOn() throws Exception {
        server = BrokerServer.http(80);
        LogReportSwitcher.Holder.AppHolder.context = context;
        // Fixes ANDROID_ID so the device field in the upload has a known value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        // Base is off, so the "off" page must not post; the single-request check at the end
        // confirms it.
        ConfigManager.saveConfig("{\"base\":false}");
        SpeedReporter.start(context, "http://speed.example/api/speed?", "u1", "off");
        SpeedReporter.recordValue("off", 1, 42);
        SpeedReporter.finish("off");

        ConfigManager.saveConfig("{\"base\":true}");
        SpeedReporter.start(context, "http://speed.example/api/speed?", "u1", "home");
        SpeedReporter.recordValue("home", 2, 42);
        SpeedReporter.recordElapsed("home", 1);
        SpeedReporter.finish("home");

        BrokerServer.Request request = server.await("/api/speed?0");
        assertNotNull(request);
        // Tab-separated fields: a form prefix with timestamp, then "1", network type, device id,
        // version name, page name, the elapsed entry starting "1-", and the recorded value "2-42".
        String[] fields = new String(request.body, "UTF-8").split("\t");
        assertTrue(fields[0], fields[0].matches("v=2&unionId=u1&content=\\d+"));
        assertEquals("1", fields[1]);
        assertEquals(String.valueOf(new NetworkTypeDetector(context).getNetworkType2()), fields[2]);
        assertEquals("dev1", fields[4]);
        assertEquals(MonitorUtils.getVersionName(context), fields[5]);
        assertEquals("home", fields[6]);
        assertTrue(fields[7].startsWith("1-"));
        assertEquals("2-42\n", fields[8]);
        // Waits so that a late second post would have arrived before the count is checked.
        Thread.sleep(300);
        assertEquals(1, server.received.size());
    }
}
