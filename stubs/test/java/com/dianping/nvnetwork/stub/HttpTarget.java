// Stand-in for the web servers the app's HTTP requests go to: answers every request on
// 127.0.0.1 with 200 and "ok <method> <path> <body>", and records each request's headers.
package com.dianping.nvnetwork.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;

public final class HttpTarget {
    private final HttpServer server;
    /** Headers of each request, in order. */
    public final LinkedBlockingQueue<com.sun.net.httpserver.Headers> requests =
            new LinkedBlockingQueue<com.sun.net.httpserver.Headers>();

    public HttpTarget() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                requests.add(ex.getRequestHeaders());
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                byte[] out = ("ok " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + body).getBytes("UTF-8");
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
