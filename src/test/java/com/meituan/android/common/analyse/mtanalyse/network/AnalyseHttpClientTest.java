/*
 * Checks that AnalyseHttpClient, wrapping a DefaultHttpClient whose AnalyseHttpInterceptor sees
 * both requests and responses, records one "network" event in MtAnalyzer per JSON exchange and
 * none for plain text. A local HttpServer on a free port serves both kinds. The recorded method,
 * path, status, length and timestamps are compared against what was sent.
 */
package com.meituan.android.common.analyse.mtanalyse.network;

import static org.junit.Assert.assertEquals;

import com.meituan.android.common.analyse.MtAnalyzer;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyseHttpClientTest {

    @Test
    public void jsonExchangesAreTimedAndLoggedAsNetworkEvents() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths ending in "json" get an 11-byte JSON body with a JSON content type, and every
        // other path gets text/plain, so one handler serves both cases.
        server.createContext("/", exchange -> {
            boolean json = exchange.getRequestURI().getPath().endsWith("json");
            byte[] body = (json ? "{\"ok\":true}" : "plain").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", json ? "application/json; charset=utf-8" : "text/plain");
            // Passing body.length fixes the Content-Length header, which matches the length of 11
            // asserted on the event.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            DefaultHttpClient real = new DefaultHttpClient();
            AnalyseHttpInterceptor interceptor = new AnalyseHttpInterceptor();
            real.addRequestInterceptor(interceptor);
            real.addResponseInterceptor(interceptor);
            AnalyseHttpClient client = new AnalyseHttpClient(real);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // MtAnalyzer is shared across the process, so the count is taken first and later
            // events are found by their offset from it.
            int before = MtAnalyzer.getInstance().events("network").size();

            HttpResponse response = client.execute(new HttpGet(base + "/a.json"));
            assertEquals("{\"ok\":true}", EntityUtils.toString(response.getEntity()));
            // The body is read in full so the text exchange has completed before the events are
            // inspected.
            EntityUtils.toString(client.execute(new HttpGet(base + "/b.txt")).getEntity());

            List<Map<String, Object>> events = MtAnalyzer.getInstance().events("network");
            assertEquals(before + 1, events.size());
            Map<String, Object> event = events.get(before);
            assertEquals("GET", event.get("method"));
            // URL holds the path only, without scheme, host or port.
            assertEquals("/a.json", event.get("URL"));
            assertEquals(200, event.get("statusCode"));
            assertEquals(11L, event.get("length"));
            long start = (Long) event.get("startTime");
            long end = (Long) event.get("endTime");
            // The outer start and end times must bracket the request and response times.
            assertEquals(true, start <= (Long) event.get("requestTime") && end >= (Long) event.get("responseTime"));
        } finally {
            server.stop(0);
        }
    }
}
