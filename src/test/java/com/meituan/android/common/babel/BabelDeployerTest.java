/*
 * Checks BabelDeployer's per-tag decisions. They come from a babel config placed in Horn's
 * SharedPreferences before Horn.init, so it is applied at registration without any fetch. Each tag
 * exercises one rule: count sampling, user sampling, the process blacklist, or the direct and pick
 * toggles. needDirect and needPickup are queried separately.
 */
package com.meituan.android.common.babel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.meituan.android.common.horn.Horn;
import com.meituan.android.common.kitefly.KiteFlyStatics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BabelDeployerTest {

    @Test
    public void perTagSwitchesSamplingAndProcessBlacklist() throws Exception {
        // Clears the SDK statics so a deployer state from an earlier test does not carry over.
        KiteFlyStatics.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The current process name goes into the blacklist so that tag is blocked in this process.
        String process = BabelUtils.obtainProcessName(app);
        // the config kept from an earlier fetch is applied at registration
        app.getSharedPreferences("horn_config", Context.MODE_PRIVATE).edit().putString("babel", "{"
                + "\"s-half\":{\"direct\":{\"toggle\":true,\"samplerate_type\":1,\"count_samplerate\":4999}},"
                + "\"s-none\":{\"direct\":{\"toggle\":true,\"samplerate_type\":1,\"count_samplerate\":-1}},"
                + "\"s-user-off\":{\"direct\":{\"toggle\":true,\"samplerate_type\":0,\"user_samplerate\":false}},"
                + "\"s-user-on\":{\"direct\":{\"toggle\":true,\"samplerate_type\":0,\"user_samplerate\":true}},"
                + "\"s-blocked\":{\"direct\":{\"toggle\":true,\"samplerate_type\":2,\"process_blacklist\":[\"" + process + "\"]}},"
                + "\"s-off\":{\"direct\":{\"toggle\":false}},"
                + "\"s-pick-off\":{\"pick\":{\"toggle\":false}}}").commit();
        Horn.init(app);
        BabelDeployer deployer = new BabelDeployer(app);

        int passed = 0;
        // With count_samplerate 4999 about half of 4000 calls should pass. The 1700 to 2300 window
        // leaves room for randomness, and the assertion message shows the count on failure.
        for (int i = 0; i < 4000; i++) {
            if (deployer.needDirect("s-half")) {
                passed++;
            }
        }
        assertTrue(String.valueOf(passed), passed > 1700 && passed < 2300);
        for (int i = 0; i < 100; i++) {
            assertFalse(deployer.needDirect("s-none"));
        }
        // Under samplerate_type 0 the boolean user_samplerate alone decides.
        assertFalse(deployer.needDirect("s-user-off"));
        assertTrue(deployer.needDirect("s-user-on"));
        // Guards that the blacklist holds a real process name, so the next assertion tests an
        // actual match.
        assertFalse(process.isEmpty());
        assertFalse(deployer.needDirect("s-blocked"));
        assertFalse(deployer.needDirect("s-off"));
        // Turning one channel off leaves the other on: s-off still allows pickup, and s-pick-off
        // still allows direct.
        assertTrue(deployer.needPickup("s-off"));
        assertTrue(deployer.needDirect("s-pick-off"));
        assertFalse(deployer.needPickup("s-pick-off"));
        // A tag absent from the config defaults to direct reporting.
        assertEquals(true, deployer.needDirect("s-unknown"));
    }
}
