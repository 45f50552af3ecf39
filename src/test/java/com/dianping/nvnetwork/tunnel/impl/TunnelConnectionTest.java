package com.dianping.nvnetwork.tunnel.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.dianping.nvnetwork.NVGlobal;
import com.dianping.nvnetwork.stub.HttpTarget;
import com.dianping.nvnetwork.stub.TunnelServer;
import com.dianping.nvnetwork.tunnel.Encrypt.SecureProtocolData;
import com.dianping.nvnetwork.tunnel.Encrypt.SocketSecureManager;
import com.dianping.nvnetwork.tunnel.Tunnel;
import com.dianping.nvnetwork.tunnel.TunnelListener;
import com.dianping.nvnetwork.tunnel.TunnelRegisterInfo;
import com.dianping.nvnetwork.tunnel.TunnelRequest;
import com.dianping.nvnetwork.tunnel.TunnelResponse;
import com.dianping.nvnetwork.tunnel.protocol.SecureProtocol;
import com.dianping.nvnetwork.tunnel.protocol.TunnelProtocol;
import com.dianping.nvnetwork.tunnel.tool.SecureTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TunnelConnectionTest {
    private HttpTarget target;
    private TunnelServer server;
    private final Recorder listener = new Recorder();

    static final class Recorder implements TunnelListener {
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

        public void onClosed(Tunnel tunnel, int errorCode) { events.add("closed " + errorCode); }
        public void onMessage(Tunnel tunnel, Message msg) { events.add(Message.obtain(msg)); }
        public void onResponse(TunnelResponse response) { events.add(response); }
        public void onRegistered(TunnelRegisterInfo info) { events.add(info); }
        public void onSecureChannelUnavailable(String id) { events.add("unavailable " + id); }
        public void onControlMessage(Tunnel tunnel, int sleep, String id) { events.add("control"); }
        public boolean isLoggable() { return false; }
        public void log(String msg) { }

        <T> T next(Class<T> type) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                Object o = events.poll(100, TimeUnit.MILLISECONDS);
                if (type.isInstance(o)) {
                    return type.cast(o);
                }
            }
            throw new AssertionError("no " + type.getSimpleName());
        }
    }

    @Before
    public void setUp() throws Exception {
        NVGlobal.init(RuntimeEnvironment.getApplication(), 1, "test", null, null);
        target = new HttpTarget();
    }

    @After
    public void tearDown() {
        target.stop();
        if (server != null) {
            server.stop();
        }
    }

    private TunnelRequest request(String id, String path) {
        TunnelRequest req = new TunnelRequest();
        req.id = id;
        req.method = "POST";
        req.url = path == null ? "" : "http://api.example:" + target.port() + path;
        req.body = "hi".getBytes();
        return req;
    }

    @Test
    public void secureConnectionCarriesRequestsAndPushBytes() throws Exception {
        server = new TunnelServer(0, true);
        TunnelConnection2 c = new TunnelConnection2();
        c.setSocket(new Socket("127.0.0.1", server.port()));
        c.setListener(listener);
        c.connect();
        c.startReceiving();
        assertEquals(1, listener.next(Message.class).what);
        assertEquals("api.example", listener.next(TunnelRegisterInfo.class).whiteList.getString(0));
        for (int i = 0; i < 50 && !SocketSecureManager.newInstance().isEncrypted(); i++) {
            Thread.sleep(100);
        }

        c.sendRequest(request("r1", "/x"));
        TunnelResponse r = listener.next(TunnelResponse.class);
        assertEquals("r1", r.id);
        assertEquals(200, r.statusCode);
        assertEquals("ok POST /x hi", new String(r.body));
        assertTrue(server.frames.contains("102 true"));

        // a key error still delivers the response, then the key is asked for again
        server.keyExpired = true;
        server.frames.clear();
        c.sendRequest(request("r2", "/x"));
        assertEquals("r2", listener.next(TunnelResponse.class).id);
        assertEquals("102 true", server.frames.poll(5, TimeUnit.SECONDS));
        assertEquals("65 false", server.frames.poll(5, TimeUnit.SECONDS));

        Message m = new Message();
        m.what = 150;
        m.obj = new byte[] {3, 7, '{', '}'};
        c.handleMessage(m);
        Message in = listener.next(Message.class);
        assertEquals(4, in.what);
        assertArrayEquals("\u0003\u0008{\"s\":0}".getBytes(), (byte[]) in.obj);

        c.close();
        assertTrue(((String) listener.events.poll(5, TimeUnit.SECONDS)).startsWith("closed"));
        assertEquals(2, listener.next(Message.class).what);
    }

    @Test
    public void plainConnectionRequestsAndClose() throws Exception {
        server = new TunnelServer(0, false);
        TunnelConnection c = new TunnelConnection();
        c.setSocket(new Socket("127.0.0.1", server.port()));
        c.setListener(listener);
        c.startReceiving();
        c.connect();
        listener.next(TunnelRegisterInfo.class);
        c.sendRequest(request("p1", "/y"));
        assertEquals("ok POST /y hi", new String(listener.next(TunnelResponse.class).body));
        // an empty url is answered locally
        c.sendRequest(request("p2", null));
        assertEquals(-146, listener.next(TunnelResponse.class).statusCode);
        server.stop();
        assertEquals("closed -152", listener.events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void closeCodes() throws Exception {
        // a refused registration closes with -160
        server = new TunnelServer(0, false);
        server.plainGreeting = 3;
        TunnelConnection c = new TunnelConnection();
        c.setSocket(new Socket("127.0.0.1", server.port()));
        c.setListener(listener);
        c.startReceiving();
        assertEquals("closed -160", listener.events.poll(5, TimeUnit.SECONDS));

        // a frame cut off by the peer is a read error: -156
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        TunnelConnection c2 = new TunnelConnection();
        c2.setSocket(new Socket("127.0.0.1", ss.getLocalPort()));
        Socket peer = ss.accept();
        peer.getOutputStream().write(new byte[] {2, 0, 0, 0, 10, '{'});
        peer.close();
        ss.close();
        c2.setListener(listener);
        c2.startReceiving();
        assertEquals("closed -156", listener.events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void framingRoundTrips() throws Exception {
        TunnelProtocol plain = new TunnelProtocol() {
            public boolean isLogEnabled() { return false; }
            public void log(String msg) { }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        plain.write(out, 102, "{\"i\":\"1\"}", "body".getBytes(), 4);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        TunnelProtocol.Packet p = plain.read(in);
        assertEquals(102, p.type);
        assertEquals("{\"i\":\"1\"}", p.header.toString());
        assertEquals("body", p.body.toString());
        assertTrue(plain.read(in).isEndOfStream());

        SecureProtocol secure = new SecureProtocol() {
            public boolean loggable() { return false; }
            public void log(String msg) { }
        };
        SecureProtocolData d = new SecureProtocolData();
        d.flag = 102;
        d.securePayload = "{\"u\":\"x\"}";
        d.source = "body".getBytes();
        SecureTools.createProtocolData(d);
        out.reset();
        secure.write(out, d.flag, d.payload, d.array, d.isSecure, d.totalLength, d.noSecureLength);
        byte[] frame = out.toByteArray();
        SecureProtocolData back = secure.read(new ByteArrayInputStream(frame));
        assertEquals(102, back.flag);
        byte[] array = back.isSecure
                ? SocketSecureManager.newInstance().decryptData(back.array, SocketSecureManager.newInstance().currentKey())
                : back.array;
        SecureTools.ParseData parsed = SecureTools.parseData(array);
        assertEquals("{\"u\":\"x\"}", parsed.secureLoad);
        assertEquals("body", new String(parsed.rsp));
        try {
            secure.read(new ByteArrayInputStream(frame, 0, frame.length - 1));
            throw new AssertionError("truncated frame read");
        } catch (IOException expected) {
        }
    }
}
