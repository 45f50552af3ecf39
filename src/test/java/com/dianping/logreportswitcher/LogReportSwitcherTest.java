/*
 * Tests the log-type switch configuration. The first test serves a gzipped config from a
 * BrokerServer, calls LogReportSwitcher.init, and follows that config to the ConfigManager
 * callback, the saved prefs and Switcher. The second test stores configs directly with
 * ConfigManager.saveConfig and checks how Switcher answers for each key.
 */
package com.dianping.logreportswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dianping.logreportswitcher.core.Switcher;
import com.dianping.logreportswitcher.utils.ConfigManager;
import com.dianping.logreportswitcher.utils.ConfigPrefs;
import com.dianping.standin.BrokerServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogReportSwitcherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fetchedConfigGoesToTheCallbackThePrefsAndTheSwitcher() throws Exception {
        String config = "{\"base\":true,\"crash\":false,\"hertz\":[]}";
        BrokerServer server = BrokerServer.http(80);
        try {
            // Served gzip-compressed; the equality check below shows the callback receives the
            // decompressed text.
            server.serve("/broker-service/api/config", BrokerServer.gzip(config));
            // Holds one config; the poll below waits up to ten seconds for the background fetch.
            final BlockingQueue<String> handed = new ArrayBlockingQueue<>(1);
            ConfigManager.getInstance().callback = new ConfigManager.Callback() {
                @Override
                public void onConfig(String str) {
                    handed.add(str);
                }
            };
            LogReportSwitcher.init(context, new SwitchConfig() {
                @Override
                public String getAppId() {
                    return "7";
                }

                @Override
                public String getUnionId() {
                    return "u1";
                }
            }, false);

            assertEquals(config, handed.poll(10, TimeUnit.SECONDS));
            // appId comes from the SwitchConfig and appVersion is empty; unionId travels as a
            // request header, not in the query.
            BrokerServer.Request request = server.await("/broker-service/api/config?op=all&v=3&appId=7&appVersion=");
            assertNotNull(request);
            assertEquals("u1", request.headers.get("unionId").get(0));
            // Prefs are written after the fetch, so this polls up to about five seconds.
            for (int i = 0; i < 50 && ConfigPrefs.getString("config") == null; i++) {
                Thread.sleep(100);
            }
            assertEquals(config, ConfigPrefs.getString("config"));
            assertTrue(Switcher.instance.isLogTypeEnabled("base"));
        } finally {
            // The callback lives on a singleton, so it is cleared here or later tests would still
            // call it.
            ConfigManager.getInstance().callback = null;
            server.stop();
        }
    }

    @Test
    public void switchLookups() {
        // Assigns the holder's context directly instead of calling init.
        LogReportSwitcher.Holder.AppHolder.context = context;
        ConfigManager.getInstance().reset();
        assertFalse(Switcher.instance.isLogTypeEnabled("base"));

        // The assertions below show that boolean true and the string "true" both switch a type on.
        // A key absent from the config, a null type, and "other" even when set to true all read as
        // off.
        ConfigManager.saveConfig("{\"base\":true,\"crash\":false,\"codelog\":\"true\",\"other\":true}");
        assertTrue(Switcher.instance.isLogTypeEnabled("base"));
        assertFalse(Switcher.instance.isLogTypeEnabled("crash"));
        assertTrue(Switcher.instance.isLogTypeEnabled("codelog"));
        assertFalse(Switcher.instance.isLogTypeEnabled("anr"));
        assertFalse(Switcher.instance.isLogTypeEnabled("other"));
        assertFalse(Switcher.instance.isLogTypeEnabled(null));

        // After a reset (as before each fetch) the saved config still answers.
        ConfigManager.getInstance().reset();
        assertTrue(Switcher.instance.isLogTypeEnabled("base"));
    }
}
