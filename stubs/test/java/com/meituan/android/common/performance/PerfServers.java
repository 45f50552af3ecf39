/*
 * Stand-in for the servers the performance SDK talks to: its config server (perf.config.example),
 * the metrics collector (metrics.collector.example), the crash collector (report.example), the
 * session collector (collect.example) and, for ANRs and caught exceptions, KiteFly's log
 * collector (upload.example). The hosts file maps them all to 127.0.0.1, so one listener on port
 * 80 serves them and tells them apart by the Host header. Each keeps what it receives; the config
 * server answers with the JSON a test gave it, the collectors with {"status":200} (HTTP 500 to a
 * body holding the text a test told them to refuse).
 */
package com.meituan.android.common.performance;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class PerfServers implements HttpHandler {

    /** One request as a server received it. */
    public static final class Received {
        public final String host;
        public final String path;
        public final String query;
        public final String body;

        Received(String host, String path, String query, String body) {
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private volatile String config = "{}";
    private volatile String refused;

    private PerfServers() throws IOException {
        server = bind();
        server.createContext("/", this);
        server.start();
    }

    /** Port 80 may be held for a while by another test run on this machine: wait up to 5 min. */
    private static HttpServer bind() throws IOException {
        long end = System.currentTimeMillis() + 300000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
    }

    public static PerfServers start() throws IOException {
        return new PerfServers();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the config server answers from now on. */
    public void serveConfig(String json) {
        config = json;
    }

    /** From now on a collector answers 500 to a body that contains text. */
    public void refuseBodiesWith(String text) {
        refused = text;
    }

    public List<Received> receivedBy(String host) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.host.equals(host)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Waits up to timeoutMs for a request to host; null if none came. */
    public Received await(String host, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            List<Received> list = receivedBy(host);
            if (!list.isEmpty()) {
                return list.get(0);
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') != -1) {
            host = host.substring(0, host.indexOf(':'));
        }
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        String text = new String(body, StandardCharsets.UTF_8);
        received.add(new Received(host, exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), text));
        String answer = "perf.config.example".equals(host) ? config : "{\"status\":200}";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(refused != null && text.contains(refused) ? 500 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
