/*
 * Stand-in for the Horn config server (http://horn.example/horn?type=..., reached through the
 * test hosts file): answers each type with what the test gave it,
 * {"poll_duration":n,"content":{..}}, or 404 for a type it has nothing for.
 */
package com.meituan.android.common.horn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HornServer implements HttpHandler {
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, Integer> fetches = new ConcurrentHashMap<>();

    public HornServer(HttpServer server) {
        server.createContext("/horn", this);
    }

    /** content is the type's config, a JSON object. */
    public void serve(String type, int pollDuration, String content) {
        answers.put(type, "{\"poll_duration\":" + pollDuration + ",\"content\":" + content + "}");
    }

    public int fetches(String type) {
        Integer n = fetches.get(type);
        return n == null ? 0 : n;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String type = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("type=")) {
                type = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        String answer = type == null ? null : answers.get(type);
        if (type != null) {
            fetches.merge(type, 1, Integer::sum);
        }
        byte[] out = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
