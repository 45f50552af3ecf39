// Stand-in for the HiLink control box's web interface (a device at http://192.168.16.254/): checks
// Basic auth, serves wifi_list1.asp with a table of the networks it was given, and takes the two
// form posts (goform/ser2netconfigAT, goform/ser2netconfig2), keeping their fields.
package com.sankuai.rigger.library.config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ControlBoxWebServer implements AutoCloseable {
    /** Fixed, because the app builds its HiLink client once per process. */
    public static final int PORT = 18254;
    public static final String FORM_SERIAL = "/goform/ser2netconfigAT";
    public static final String FORM_ROUTER = "/goform/ser2netconfig2";
    /** Status code meaning: close the connection without an answer. */
    public static final int DROP = -1;

    private final String expectedAuth;
    private final HttpServer server;
    private final List<String[]> networks = new ArrayList<>();
    /** Fields of the last post to each form path. */
    public final Map<String, Map<String, String>> posts = new ConcurrentHashMap<>();
    /** Status answered to each form path (200 when absent). */
    public final Map<String, Integer> statusCodes = new ConcurrentHashMap<>();
    public volatile int wifiListRequests;

    public ControlBoxWebServer(String user, String password) throws IOException {
        expectedAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + PORT + "/";
    }

    /** Adds a row as the box's site survey shows it, e.g. ("Office", "6", "WPA2PSK/AES", "80", "aa:bb:..."). */
    public ControlBoxWebServer addNetwork(String ssid, String channel, String security, String signal, String mac) {
        networks.add(new String[] {ssid, channel, security, signal, mac});
        return this;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"HI-LINK\"");
            send(exchange, 401, "");
            return;
        }
        if ("GET".equals(exchange.getRequestMethod()) && "/wifi_list1.asp".equals(path)) {
            wifiListRequests++;
            StringBuilder html = new StringBuilder("<html><body><table id=\"site_table\"><tbody>"
                    + "<tr><th></th><th>No</th><th>SSID</th><th>Channel</th><th>Security</th><th>Signal</th><th>BSSID</th></tr>");
            for (int i = 0; i < networks.size(); i++) {
                String[] n = networks.get(i);
                html.append("<tr align=\"center\" onclick=\"selectedSSIDChange(").append(i).append(")\"><td><input type=\"radio\"></td><td>")
                        .append(i + 1).append("</td><td>").append(n[0]).append("</td><td>").append(n[1]).append("</td><td>")
                        .append(n[2]).append("</td><td>").append(n[3]).append("</td><td>").append(n[4]).append("</td></tr>");
            }
            send(exchange, 200, html.append("</tbody></table></body></html>").toString());
        } else if ("POST".equals(exchange.getRequestMethod()) && (FORM_SERIAL.equals(path) || FORM_ROUTER.equals(path))) {
            posts.put(path, parseForm(readAll(exchange.getRequestBody())));
            Integer code = statusCodes.get(path);
            if (code != null && code == DROP) {
                exchange.close();
                return;
            }
            send(exchange, code == null ? 200 : code, "<html><body>OK</body></html>");
        } else {
            send(exchange, 404, "");
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> fields = new ConcurrentHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
