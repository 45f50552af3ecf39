/*
 * Drives the push service end to end against a local TunnelServer stub. setUp starts the stub,
 * initialises NVGlobal with user id "u1", opens a Tunnel and waits for the login frame; tests then
 * subscribe commands and have the stub push messages. Frames the client sends are read back from
 * the stub as JSON, so each assertion checks what the service answered. The service is a
 * process-wide singleton, so registrations left by earlier tests can arrive first.
 */
package com.dianping.sharkpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dianping.nvnetwork.NVGlobal;
import com.dianping.nvnetwork.stub.TunnelServer;
import com.dianping.nvnetwork.tunnel2.Tunnel;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SharkPushServiceTest {
    private TunnelServer server;
    private SharkPushService service;
    /**
     * Collects what the callback hears as "cmd content" or "cmd error code", from whatever thread
     * delivers it, so tests can poll with a timeout.
     */
    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
    private final PushCallback callback = new PushCallback() {
        public void onReceive(String cmd, byte[] content) { heard.add(cmd + " " + new String(content)); }
        public void onError(String cmd, int code, String message) { heard.add(cmd + " error " + code); }
    };

    @Before
    public void setUp() throws Exception {
        server = new TunnelServer(8600, true);
        NVGlobal.init(RuntimeEnvironment.getApplication(), 7, "app", null, new NVGlobal.UserIdProvider() {
            public String provideUserId() { return "u1"; }
        });
        service = SharkPushService.getInstance();
        new Tunnel(RuntimeEnvironment.getApplication());
        // The first frame the client sends carries the provider's user id under "u"; waiting for
        // it means the tunnel is up before any test subscribes.
        assertEquals("u1", server.awaitPush(1).getString("u"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PushSubscriber subscribe(String cmd) throws Exception {
        PushSubscriber sub = new PushSubscriber(cmd, callback, false, false, 0);
        service.addListener(sub);
        // the service is one per process: a command left by an earlier test re-registers on login
        JSONObject reg;
        // Skips stale registration frames. "c" holds a '|'-separated command list, and the loop
        // ends on the first frame naming cmd or on the null of a timed-out wait, which
        // assertNotNull then fails.
        do {
            reg = server.awaitPush(3);
        } while (reg != null && !Arrays.asList(reg.getString("c").split("\\|")).contains(cmd));
        assertNotNull(reg);
        // An "a" of 1 marks a registration; the unregistration below carries 0.
        assertEquals(1, reg.getInt("a"));
        return sub;
    }

    private JSONObject push(String cmd, long id, long ttl) throws Exception {
        // The expiry is absolute, now plus ttl, so a negative ttl sends an already expired
        // message; the frame returned is the client's acknowledgement.
        server.pushMessage(cmd, id, System.currentTimeMillis() + ttl, "hello".getBytes());
        return server.awaitPush(6);
    }

    @Test
    public void deliversAndAcknowledgesPush() throws Exception {
        subscribe("cmdA");
        JSONObject ack = push("cmdA", 42, 60000);
        assertEquals("cmdA hello", heard.poll(5, TimeUnit.SECONDS));
        // The acknowledgement echoes the message id in "p" and reports status 0 for a delivered
        // push.
        assertEquals(42, ack.getLong("p"));
        assertEquals(0, ack.getInt("s"));
    }

    @Test
    public void pushRules() throws Exception {
        PushSubscriber sub = subscribe("cmdB");
        assertEquals(0, push("cmdB", 7, 60000).getInt("s"));
        assertEquals("cmdB hello", heard.poll(5, TimeUnit.SECONDS));
        // Replaying id 7 gets -4, an expired message -3 and an unsubscribed command -1; none of
        // them reaches the callback, as the 200 ms poll checks.
        assertEquals(-4, push("cmdB", 7, 60000).getInt("s"));
        assertEquals(-3, push("cmdB", 8, -1000).getInt("s"));
        assertEquals(-1, push("cmdX", 9, 60000).getInt("s"));
        assertNull(heard.poll(200, TimeUnit.MILLISECONDS));

        // unregister, then a new subscriber registers the command again
        service.removeListener(sub);
        JSONObject unreg = server.awaitPush(3);
        assertEquals(0, unreg.getInt("a"));
        Thread.sleep(300);
        subscribe("cmdB");

        // two back-off frames: every subscriber hears the error, and one heartbeat follows the block
        server.block(1, -7);
        server.block(1, -7);
        assertEquals("cmdB error -7", heard.poll(5, TimeUnit.SECONDS));
        Thread.sleep(1100);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        assertNotNull(server.awaitPush(7));
        // After the awaited frame, the raw queue is drained for one more second against a single
        // deadline, so each poll waits only the time left and ends with null; no later string may
        // start with "7 ", the kind awaitPush(7) returned.
        String more;
        long end = System.currentTimeMillis() + 1000;
        while ((more = server.push.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            assertEquals(false, more.startsWith("7 "));
        }
    }
}
