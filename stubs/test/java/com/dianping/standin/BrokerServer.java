// Stands in for the servers the dplog code (codelog, monitor, logreportswitcher) talks to: the log
// upload server (logupload.example), the command-batch and hijack report servers
// (https://reports.example), a speed report server (any URL a test gives SpeedReporter) and the
// switch config server (config.example). Listens on 127.0.0.1, keeps every request it receives and
// answers a path with what a test gave it (else 200 "ok"). With TLS it makes a self-signed
// certificate for the host (keytool) and makes this JVM's HttpsURLConnection trust it until stop().
package com.dianping.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class BrokerServer {
    public static final class Request {
        public final String method;
        public final String uri;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.uri = exchange.getRequestURI().toString();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }
    }

    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> replies = new ConcurrentHashMap<>();
    private HttpServer server;
    private SSLSocketFactory previousFactory;

    public static BrokerServer http(int port) throws Exception {
        BrokerServer s = new BrokerServer();
        s.server = bind(false, port);
        s.start();
        return s;
    }

    public static BrokerServer https(int port, String host) throws Exception {
        BrokerServer s = new BrokerServer();
        char[] pass = "standin".toCharArray();
        File file = File.createTempFile("standin", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host, "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, pass);
        }
        file.delete();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("s", keys.getCertificate("s"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = (HttpsServer) bind(true, port);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.server = server;
        s.previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        s.start();
        return s;
    }

    // Another test run on this machine may hold the port for a while: retry for up to 2 minutes.
    private static HttpServer bind(boolean tls, int port) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        for (int i = 0; ; i++) {
            try {
                return tls ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
            } catch (BindException e) {
                if (i >= 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private void start() {
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            received.add(new Request(exchange, body));
            byte[] reply = replies.getOrDefault(exchange.getRequestURI().getPath(), "ok".getBytes());
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
    }

    public void serve(String path, byte[] reply) {
        replies.put(path, reply);
    }

    /** Waits up to 10 s for a request whose path starts with the prefix. */
    public Request await(String pathPrefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Request r : received) {
                if (r.uri.startsWith(pathPrefix)) {
                    return r;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    public void stop() {
        server.stop(0);
        if (previousFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        }
    }

    public static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream gz = new java.util.zip.GZIPOutputStream(bytes)) {
            gz.write(text.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }
}
