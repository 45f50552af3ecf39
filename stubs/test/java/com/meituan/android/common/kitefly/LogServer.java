/*
 * Stand-in for the KiteFly log server (http://upload.example/kitefly/log, reached through the
 * test hosts file): takes the gzip'd JSON batch, keeps its entries and answers {"status":200}
 * as LogUploader expects, or the HTTP code a test sets.
 */
package com.meituan.android.common.kitefly;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class LogServer implements HttpHandler {
    private final List<JSONObject> entries = new ArrayList<>();
    private final List<JSONObject> batches = new ArrayList<>();
    private volatile int code = 200;

    /** 127.0.0.1:80, waiting up to 5 min while another test run holds the port. Stop it with stop(0). */
    public static HttpServer listen() throws Exception {
        for (int i = 0; ; i++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                server.start();
                return server;
            } catch (BindException e) {
                if (i > 1500) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    public LogServer(HttpServer server) {
        server.createContext("/kitefly/log", this);
    }

    /** The HTTP code of the next answers. */
    public void answer(int code) {
        this.code = code;
    }

    /** Every log entry received, each with its batch's "env" added. */
    public synchronized List<JSONObject> entries() {
        return new ArrayList<>(entries);
    }

    public synchronized int batches() {
        return batches.size();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        if (code == 200) {
            try {
                JSONObject batch = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONArray logs = batch.getJSONArray("logs");
                synchronized (this) {
                    batches.add(batch);
                    for (int i = 0; i < logs.length(); i++) {
                        entries.add(logs.getJSONObject(i).put("env", batch.getJSONObject("env")));
                    }
                }
            } catch (Exception e) {
                code = 400;
            }
        }
        byte[] out = ("{\"status\":" + (code == 200 ? 200 : code) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
