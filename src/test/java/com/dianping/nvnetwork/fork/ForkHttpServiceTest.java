/*
 * Tests ForkHttpService routing between plain HTTP and a TunnelServer. HttpTarget answers "ok
 * METHOD path body" and queues each request it gets; its X-Tunnel header is "1" when the request
 * came through the tunnel and absent when it came directly. setUp configures the shared
 * NetworkConfig singleton, and tearDown stops both servers and resets allowedHosts.
 */
package com.dianping.nvnetwork.fork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dianping.nvnetwork.NVGlobal;
import com.dianping.nvnetwork.NVRequest;
import com.dianping.nvnetwork.NVResponse;
import com.dianping.nvnetwork.NetworkConfig;
import com.dianping.nvnetwork.failover.FailoverHttpService;
import com.dianping.nvnetwork.http.impl.DefaultHttpService;
import com.dianping.nvnetwork.stub.HttpTarget;
import com.dianping.nvnetwork.stub.TunnelServer;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForkHttpServiceTest {
    private HttpTarget target;
    private TunnelServer tunnelServer;
    /**
     * Singleton, so field changes outlive a test unless they are reset.
     */
    private final NetworkConfig config = NetworkConfig.getInstance();

    @Before
    public void setUp() throws Exception {
        NVGlobal.init(RuntimeEnvironment.getApplication(), 1, "test", null, null);
        target = new HttpTarget();
        // Type 2 selects FailoverHttpService, or DefaultHttpService when failover is disabled, as
        // routingRules asserts.
        config.tunnelType = 2;
        config.allowedHosts = Arrays.asList("api.example");
        config.preferredHosts = Arrays.asList("api.example/via");
        config.disableFailover = false;
    }

    @After
    public void tearDown() {
        target.stop();
        if (tunnelServer != null) {
            tunnelServer.stop();
        }
        config.allowedHosts = new java.util.ArrayList<String>();
    }

    private NVResponse run(String scheme, String path, boolean blackHeader) {
        NVRequest.RequestBuilder b = new NVRequest.RequestBuilder();
        b.url = scheme + "://api.example:" + target.port() + path;
        if (blackHeader) {
            b.method = "POST";
            b.body = new ByteArrayInputStream("x".getBytes());
            b.headers = new HashMap<String, String>();
            // This marker header forces plain HTTP; the target's echo shows it does not arrive
            // there.
            b.headers.put("post_tunnel_black", "1");
        }
        // Blocks for the first response the observable emits.
        return ForkHttpService.getInstance(RuntimeEnvironment.getApplication()).execute(b.build())
                .toBlocking().first();
    }

    private String via() throws InterruptedException {
        // Waits up to five seconds for the next request the target received.
        return target.requests.poll(5, TimeUnit.SECONDS).getFirst("X-Tunnel");
    }

    @Test
    public void executesOverHttpOrTunnel() throws Exception {
        // api.example is not an allowed host, so the request goes direct even though tunnel type 2
        // is set.
        config.allowedHosts = Arrays.asList("other.example");
        NVResponse r = run("http", "/hello", false);
        assertEquals(200, r.statusCode);
        assertEquals("ok GET /hello ", new String(r.body));
        assertNull(via());

        // With a tunnel on 8600 and api.example allowed, the next request travels through the
        // tunnel.
        tunnelServer = new TunnelServer(8600, true);
        config.allowedHosts = Arrays.asList("api.example");
        r = run("http", "/t", false);
        assertEquals("ok GET /t ", new String(r.body));
        assertEquals("1", via());
    }

    @Test
    public void routingRules() throws Exception {
        tunnelServer = new TunnelServer(8600, true);
        // marker header forces http, and is consumed
        run("http", "/b", true);
        assertNull(via());
        // tunnel type 3 is plain http
        config.tunnelType = 3;
        run("http", "/p", false);
        assertNull(via());
        config.tunnelType = 2;
        assertTrue(ForkHttpService.selectByType(2) instanceof FailoverHttpService);
        // With failover disabled, type 2 yields DefaultHttpService and the request goes direct.
        config.disableFailover = true;
        assertTrue(ForkHttpService.selectByType(2) instanceof DefaultHttpService);
        run("http", "/f", false);
        assertNull(via());
    }

    @Test
    public void tunnelFailsOverToHttp() throws Exception {
        tunnelServer = new TunnelServer(8600, true);
        assertEquals("ok GET /a ", new String(run("http", "/a", false).body));
        assertEquals("1", via());
        tunnelServer.stop();
        tunnelServer = null;
        // Gives the client time to notice the closed tunnel; the next request still gets 200, now
        // sent directly.
        Thread.sleep(200);
        NVResponse r = run("http", "/b", false);
        assertEquals(200, r.statusCode);
        assertNull(via());
    }
}
