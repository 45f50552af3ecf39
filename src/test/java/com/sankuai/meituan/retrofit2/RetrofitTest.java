/*
 * Runs the retrofit library against an in-process JDK HttpServer on a free loopback port. The
 * server's single handler records the request line, selected headers and body into fields. It
 * answers with whatever status, reply and replyType the test set before making the call. Every Api
 * goes through the URLConnection call factory, the RxJava adapter on the io scheduler, the Gson
 * converter and an interceptor that adds X-Extra. Each request therefore passes through all four
 * layers. The tests cover form posts, query maps, Gson bodies, single-use calls and clone, charset
 * decoding, and how Rx reports HTTP and IO errors.
 */
package com.sankuai.meituan.retrofit2;

import com.sankuai.meituan.retrofit2.adapter.rxjava.HttpException;
import com.sankuai.meituan.retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import com.sankuai.meituan.retrofit2.callfactory.urlconnection.UrlConnectionCallFactory;
import com.sankuai.meituan.retrofit2.converter.gson.GsonConverterFactory;
import com.sankuai.meituan.retrofit2.http.FieldMap;
import com.sankuai.meituan.retrofit2.http.FormUrlEncoded;
import com.sankuai.meituan.retrofit2.http.GET;
import com.sankuai.meituan.retrofit2.http.Header;
import com.sankuai.meituan.retrofit2.http.Headers;
import com.sankuai.meituan.retrofit2.http.POST;
import com.sankuai.meituan.retrofit2.http.QueryMap;
import com.sankuai.meituan.retrofit2.raw.RawResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import rx.Observable;
import rx.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RetrofitTest {

    static class Item {
        String name;
        int count;
    }

    interface Api {
        @FormUrlEncoded
        @POST("goform/set")
        Observable<Response<ResponseBody>> form(@Header("Authorization") String auth,
                                                @FieldMap Map<String, String> fields);

        @GET("item")
        @Headers("Accept-Encoding:identity")
        Call<Item> item(@QueryMap Map<String, Object> query);

        @GET("item")
        Observable<Item> itemBody();

        @GET("page.asp")
        Call<ResponseBody> page();

        @GET("item")
        Observable<Response<Item>> itemResponse();
    }

    private HttpServer server;
    /**
     * Defaults for every test; a test changes them before making its request, and the handler
     * reads them on the server's thread.
     */
    private int status = 200;
    private String reply = "{\"name\":\"box\",\"count\":3}";
    private String replyType = "application/json; charset=UTF-8";
    private String seenLine;
    private String seenAuth;
    private String seenType;
    private String seenExtra;
    private String seenBody;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS choose a free port; base() reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                seenLine = exchange.getRequestMethod() + " " + exchange.getRequestURI();
                seenAuth = exchange.getRequestHeaders().getFirst("Authorization");
                seenType = exchange.getRequestHeaders().getFirst("Content-Type");
                seenExtra = exchange.getRequestHeaders().getFirst("X-Extra");
                seenBody = read(exchange.getRequestBody());
                // The reply is encoded in the charset named by replyType, so the GBK test really
                // sends GBK bytes.
                byte[] bytes = reply.getBytes(MediaType.parse(replyType).charset());
                exchange.getResponseHeaders().add("Content-Type", replyType);
                // The exact length is declared, so the response is sent with a fixed length rather
                // than chunked.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A new Retrofit instance per call, with 2000 ms connect and read timeouts, so an unreachable
     * port fails quickly.
     */
    private Api api(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callFactory(UrlConnectionCallFactory.create(2000, 2000))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create())
                .addInterceptor(new Interceptor() {
                    @Override
                    public RawResponse intercept(Chain chain) throws IOException {
                        // The header goes on a rebuilt copy of the request; seenExtra being "1"
                        // proves the interceptor ran.
                        return chain.proceed(chain.request().newBuilder().addHeader("X-Extra", "1").build());
                    }
                })
                .build()
                .create(Api.class);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void formPostSendsFieldsAndHeaderAndGivesAnyStatus() {
        status = 500;
        reply = "busy";
        Map<String, String> fields = new LinkedHashMap<>();
        // The space and "&" must be escaped, and the null-valued entry is expected to be left out
        // of the body entirely.
        fields.put("ssid", "my wifi&5G");
        fields.put("dhcpd_ip", null);
        fields.put("netmode", "1");

        // Because the observable emits Response<ResponseBody>, a 500 arrives as a value rather
        // than an error: body() is null and errorBody() holds "busy".
        Response<ResponseBody> response = api(base()).form("Basic YWRtaW4=", fields).toBlocking().single();

        assertEquals("POST /goform/set", seenLine);
        assertEquals("Basic YWRtaW4=", seenAuth);
        assertEquals("1", seenExtra);
        assertEquals("application/x-www-form-urlencoded", seenType);
        // Form encoding: the space becomes "+", "&" becomes %26, and the entries keep the
        // LinkedHashMap order.
        assertEquals("ssid=my+wifi%265G&netmode=1", seenBody);
        assertEquals(500, response.code());
        assertNull(response.body());
        assertEquals("busy", response.errorBody().string());

        // A null map posts an empty form, and a null header is left out.
        status = 200;
        api(base()).form(null, null).toBlocking().single();
        assertEquals("", seenBody);
        assertNull(seenAuth);
    }

    @Test
    public void getConvertsBodyWithGsonAndCallsRunAgainThroughClone() throws IOException {
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("os", "android os");
        query.put("v", 2);
        Call<Item> call = api(base()).item(query);

        Response<Item> response = call.execute();

        // Query encoding differs from form encoding: the space becomes %20, and the Integer 2 is
        // written as its text.
        assertEquals("GET /item?os=android%20os&v=2", seenLine);
        assertTrue(response.isSuccessful());
        assertEquals("box", response.body().name);
        assertEquals(3, response.body().count);
        // A Call may be executed only once, so a second execute throws IllegalStateException;
        // clone() gives a new call for the same request.
        try {
            call.execute();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(3, call.clone().execute().body().count);
    }

    @Test
    public void responseBodyPassesThroughAndDecodesInItsCharset() throws IOException {
        replyType = "text/html; charset=GBK";
        // The Chinese text is written as escapes and sent as GBK bytes; string() must decode using
        // the charset from Content-Type for the round trip to match.
        reply = "<td>\u7f51\u7edc</td>";
        ResponseBody body = api(base()).page().execute().body();
        assertEquals(reply, body.string());
    }

    @Test
    public void rxBodyFailsOnNon2xxButResponseGivesIt() {
        status = 404;
        reply = "{}";
        try {
            // An Observable of the body type signals HttpException for a 404 rather than
            // converting the "{}" reply.
            api(base()).itemBody().toBlocking().single();
            fail();
        } catch (HttpException e) {
            assertEquals(404, e.code());
        }
        // The same 404 arrives as an ordinary value when the observable is typed Response<Item>.
        assertEquals(404, api(base()).itemResponse().toBlocking().single().code());
    }

    @Test
    public void rxPassesIoExceptionsUnwrapped() throws IOException {
        // Binds a free port and closes it again, so nothing listens there and the connection is
        // refused.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        Throwable error = api("http://127.0.0.1:" + port + "/").itemResponse()
                .materialize().toBlocking().single().getThrowable();
        assertTrue(String.valueOf(error), error instanceof ConnectException);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies until read reports end of stream; the whole request body is held in memory.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // Decoded as UTF-8, which covers the form bodies because they are ASCII once encoded.
        return out.toString("UTF-8");
    }
}
