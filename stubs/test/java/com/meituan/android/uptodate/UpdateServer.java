/*
 * Stand-in for the update server (no URL or server for it exists): on 127.0.0.1, port 80 for
 * http://update.example/ (mapped in src/test/resources/hosts). /check answers with the latest
 * version's JSON, isUpdated set when its currentVersion is newer than the asked version; other
 * paths serve the files put in, with Range support. cutOnce(path, n) makes the next response for
 * path stop after n bytes, as a dropped connection would.
 */
package com.meituan.android.uptodate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateServer {
    public static final String BASE = "http://update.example/";

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> cuts = new ConcurrentHashMap<>();
    /** "path range-header-or-empty" of each request, and the query of each /check. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The latest version's JSON, without isUpdated: /check works that out for the asked version. */
    public volatile String versionJson = "{}";

    public UpdateServer() throws IOException {
        HttpServer bound = null;
        // port 80 may be held for a moment by another stand-in server of the test run
        for (int i = 0; bound == null; i++) {
            try {
                bound = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            } catch (java.net.BindException e) {
                if (i >= 600) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        server = bound;
        server.createContext("/", this::handle);
        server.start();
    }

    public void put(String path, byte[] body) {
        files.put(path, body);
    }

    public void cutOnce(String path, int bytes) {
        cuts.put(path, bytes);
    }

    public void stop() {
        server.stop(0);
    }

    private byte[] check(String query) throws IOException {
        int asked = 0;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("version=")) {
                asked = Integer.parseInt(pair.substring("version=".length()));
            }
        }
        JsonObject latest = JsonParser.parseString(versionJson).getAsJsonObject();
        latest.addProperty("isUpdated", latest.has("currentVersion") && latest.get("currentVersion").getAsInt() > asked);
        return latest.toString().getBytes("UTF-8");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + (range == null ? exchange.getRequestURI().getRawQuery() : range));
        byte[] body = "/check".equals(path) ? check(exchange.getRequestURI().getRawQuery()) : files.get(path);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = 0;
        // Only the open-ended form bytes=N- is honoured here; a closed range such as bytes=0-99,
        // or a header with several ranges, gets the whole file with status 200, where an HTTP
        // server following RFC 7233 would send just the asked bytes with 206.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        // A range that starts at 0 gets status 200 here even though Content-Range was set, where a
        // server following RFC 7233 answers any satisfiable range with 206.
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        Integer cut = cuts.remove(path);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body, from, cut != null ? cut : body.length - from);
            out.flush();
        } finally {
            // closing short of the declared length drops the connection
            exchange.close();
        }
    }
}
