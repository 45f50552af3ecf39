// Stand-in for the Dianping tunnel server on 127.0.0.1. Secure mode speaks SecureProtocol frames
// (distribution -> 2 registered, ping 0 -> pong 0, key request 65 -> key 66, http 102 -> 103 after
// forwarding the request over plain HTTP with header X-Tunnel: 1, or with "s": 61 when keyExpired
// is set; push bytes 150 <-> 151);
// plain mode speaks TunnelProtocol (sends 2 on accept, ping, 102 -> 103). Push bytes are the
// shark push commands: login 1 -> 2, register 3 -> 4, heartbeat 7 -> 8; ack 6 and others are
// only recorded; push() sends a message (5) and block() a back-off (15).
package com.dianping.nvnetwork.stub;

import com.dianping.nvnetwork.tunnel.Encrypt.SecureProtocolData;
import com.dianping.nvnetwork.tunnel.protocol.SecureProtocol;
import com.dianping.nvnetwork.tunnel.protocol.TunnelProtocol;
import com.dianping.nvnetwork.tunnel.tool.SecureTools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;

public final class TunnelServer {
    /** Keys handed out, by key id; shared like a server cluster's key store. */
    private static final Map<String, String> KEYS = new ConcurrentHashMap<String, String>();

    private final ServerSocket serverSocket;
    private final boolean secure;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    /** Frames received: "flag secure" (secure mode) or "type" (plain mode). */
    public final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<String>();
    /** Push commands received, as "cmd json". */
    public final LinkedBlockingQueue<String> push = new LinkedBlockingQueue<String>();
    /** Plain mode: the type of the first packet sent on accept (2 registered, 3 refused). */
    public volatile int plainGreeting = 2;
    public volatile String token;
    /** Secure mode: answer requests with "s": 61 (key expired). */
    public volatile boolean keyExpired;
    private volatile OutputStream pushOut;

    public TunnelServer(int port, boolean secure) throws IOException {
        this.secure = secure;
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread("tunnel-server") {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket s = serverSocket.accept();
                        clients.add(s);
                        new Thread("tunnel-server-conn") {
                            @Override
                            public void run() {
                                try {
                                    if (TunnelServer.this.secure) {
                                        serveSecure(s);
                                    } else {
                                        servePlain(s);
                                    }
                                } catch (Exception e) {
                                    // connection ends
                                } finally {
                                    close(s);
                                }
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        close(serverSocket);
        for (Socket s : clients) {
            close(s);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }

    private final TunnelProtocol plain = new TunnelProtocol() {
        public boolean isLogEnabled() { return false; }
        public void log(String msg) { }
    };

    private final SecureProtocol secureProtocol = new SecureProtocol() {
        public boolean loggable() { return false; }
        public void log(String msg) { }
    };

    private void servePlain(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        synchronized (out) {
            plain.write(out, plainGreeting, "{\"t\":30,\"wl\":[\"api.example\"]}", null, 0);
        }
        while (true) {
            TunnelProtocol.Packet p = plain.read(in);
            if (p.isEndOfStream()) {
                return;
            }
            frames.add(String.valueOf(p.type));
            if (p.type == 0) {
                synchronized (out) {
                    plain.write(out, 0, null, null, 0);
                }
            } else if (p.type == 102) {
                JSONObject h = new JSONObject(p.header.toString());
                byte[][] rsp = new byte[1][];
                JSONObject head = forward(h, p.body.toByteArray(), rsp);
                synchronized (out) {
                    plain.write(out, 103, head.toString(), rsp[0], rsp[0].length);
                }
            }
        }
    }

    private void serveSecure(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        while (true) {
            SecureProtocolData d = secureProtocol.read(in);
            if (d.flag == -1) {
                return;
            }
            String keyId = null;
            if (d.isSecure) {
                JSONObject clear = new JSONObject(d.payload);
                keyId = clear.getString("t");
                d.array = des(Cipher.DECRYPT_MODE, d.array, KEYS.get(keyId));
            }
            frames.add(d.flag + " " + d.isSecure);
            if (d.flag == 1) {
                send(out, 2, SecureTools.pack("{\"t\":30,\"wl\":[\"api.example\"],\"bl\":[]}", null), null);
            } else if (d.flag == 0) {
                send(out, 0, null, null);
            } else if (d.flag == 65) {
                String id = "k" + KEYS.size();
                byte[] key = MessageDigest.getInstance("MD5").digest(id.getBytes());
                KEYS.put(id, Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(key, 8)));
                send(out, 66, SecureTools.pack(new JSONObject().put("t", id).put("k", KEYS.get(id)).toString(), null), null);
            } else if (d.flag == 102) {
                SecureTools.ParseData req = SecureTools.parseData(d.array);
                byte[][] rsp = new byte[1][];
                JSONObject head = forward(new JSONObject(req.secureLoad), req.rsp, rsp);
                if (keyExpired) {
                    head.put("s", 61);
                }
                send(out, 103, SecureTools.pack(head.toString(), rsp[0]), keyId);
            } else if (d.flag == 150) {
                pushOut = out;
                handlePush(d.array);
            }
        }
    }

    private void send(OutputStream out, int flag, byte[] array, String keyId) throws Exception {
        String clear = null;
        if (keyId != null) {
            array = des(Cipher.ENCRYPT_MODE, array, KEYS.get(keyId));
            clear = new JSONObject().put("t", keyId).put("b", "0").toString();
        }
        int clearLen = clear == null ? 0 : clear.getBytes("UTF-8").length;
        synchronized (out) {
            secureProtocol.write(out, flag, clear, array, keyId != null, clearLen + (array == null ? 0 : array.length), clearLen);
        }
    }

    private static byte[] des(int mode, byte[] data, String key) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(Base64.getDecoder().decode(key))));
        return c.doFinal(data);
    }

    /** Does the tunnelled request over plain HTTP; returns the 103 header, body in rsp[0]. */
    private static JSONObject forward(JSONObject h, byte[] body, byte[][] rsp) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(h.getString("u")).openConnection();
        c.setRequestMethod(h.optString("m", "GET"));
        JSONObject headers = h.optJSONObject("h");
        if (headers != null) {
            for (Iterator<String> k = headers.keys(); k.hasNext(); ) {
                String key = k.next();
                c.setRequestProperty(key, headers.getString(key));
            }
        }
        c.setRequestProperty("X-Tunnel", "1");
        if (body != null && body.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while (in != null && (n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        rsp[0] = out.toByteArray();
        return new JSONObject().put("i", h.getString("i")).put("c", code).put("h", new JSONObject());
    }

    private void handlePush(byte[] b) throws Exception {
        int cmd = b[1];
        JSONObject json = new JSONObject(new String(b, 2, b.length - 2, "UTF-8"));
        push.add(cmd + " " + json);
        if (cmd == 1) {
            token = "token-" + json.opt("u");
            sendPush(2, new JSONObject().put("s", 0).put("t", token).put("h", 30).put("o", 30).toString().getBytes("UTF-8"));
        } else if (cmd == 3) {
            JSONObject codes = new JSONObject();
            for (String c : json.getString("c").split("\\|")) {
                codes.put(c, 0);
            }
            sendPush(4, new JSONObject().put("i", json.getInt("i")).put("s", 0).put("c", codes.toString()).toString().getBytes("UTF-8"));
        } else if (cmd == 7) {
            sendPush(8, "{\"s\":0}".getBytes("UTF-8"));
        }
    }

    private void sendPush(int cmd, byte[] body) throws Exception {
        byte[] frame = new byte[body.length + 2];
        frame[0] = 3;
        frame[1] = (byte) cmd;
        System.arraycopy(body, 0, frame, 2, body.length);
        send(pushOut, 151, frame, null);
    }

    /** Pushes a message for cmd; check is the token checksum the client must match. */
    public void pushMessage(String cmd, long msgId, long expiry, byte[] content) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(token.getBytes());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort((int) (crc.getValue() & 0xffff));
        out.writeLong(msgId);
        out.writeByte(cmd.length());
        out.write(cmd.getBytes("UTF-8"));
        out.writeLong(0);
        out.writeLong(expiry);
        out.writeShort(content.length);
        out.write(content);
        sendPush(5, bytes.toByteArray());
    }

    /** Tells the client to back off for seconds, with error code. */
    public void block(int seconds, int code) throws Exception {
        sendPush(15, new JSONObject().put("i", 0).put("t", seconds).put("c", code).toString().getBytes("UTF-8"));
    }

    /** Next push command of type cmd, skipping others; null after 5 s. */
    public JSONObject awaitPush(int cmd) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            String s = push.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (s != null && s.startsWith(cmd + " ")) {
                return new JSONObject(s.substring(s.indexOf(' ') + 1));
            }
        }
        return null;
    }
}
