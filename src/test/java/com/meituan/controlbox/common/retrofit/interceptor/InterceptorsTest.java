/*
 * Exercises each OkHttp interceptor against a JDK HttpServer on 127.0.0.1. The server records the
 * URI and headers of the latest request and answers 200 with no body. call builds a new client per
 * request with the given interceptors in order, so each assertion reads what actually reached the
 * server after every interceptor ran. The static DeviceInfo and CommonState fields feed the
 * interceptors and are set by the tests themselves.
 */
package com.meituan.controlbox.common.retrofit.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;

import com.meituan.controlbox.common.retrofit.RequestInfo;
import com.sankuai.rigger.library.common.CommonState;
import com.sankuai.rigger.library.common.DeviceInfo;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class InterceptorsTest {
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read by the test thread after execute returns,
     * hence volatile.
     */
    private volatile String seenUri;
    private volatile Headers seenHeaders;

    @Before public void start() throws Exception {
        // Port 0 binds a free ephemeral port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seenUri = exchange.getRequestURI().toString();
            seenHeaders = exchange.getRequestHeaders();
            // A response length of -1 means no body is sent, so execute returns without the test
            // reading one.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Reset for every test, because the forward rule test changes the channel and the UTM test
        // expects this value back as utm_source.
        DeviceInfo.channel = "undefined";
    }

    @After public void stop() { server.stop(0); }

    private Response call(String url, Interceptor... interceptors) throws Exception {
        OkHttpClient client = new OkHttpClient();
        client.interceptors().addAll(Arrays.asList(interceptors));
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    @Test public void userAgentIsSetUnlessBlank() throws Exception {
        call(base + "/a", new UserAgentInterceptor("cbox/1.0"));
        assertEquals("cbox/1.0", seenHeaders.getFirst("User-Agent"));
        call(base + "/a", new UserAgentInterceptor("  "));
        // A blank agent string leaves OkHttp's own default User-Agent in place.
        assertTrue(seenHeaders.getFirst("User-Agent").startsWith("okhttp/"));
    }

    @Test public void identityHeaderIsSentEvenWithoutNativeGuard() throws Exception {
        call(base + "/a", new UserIdentityInterceptor(RuntimeEnvironment.getApplication()));
        // The siua header is still sent, with an empty value, in this test environment.
        assertEquals("", seenHeaders.getFirst("siua"));
    }

    @Test public void utmParametersAreAddedButCallerValuesWin() throws Exception {
        CommonState.versionCode = 720;
        DeviceInfo.deviceId = "dev1";
        RequestInfo info = new RequestInfo();
        info.cityId = 10;
        info.msid = "msid1";
        info.token = "tok";
        info.location = new Location("gps");
        info.location.setLatitude(31.5);
        info.location.setLongitude(121.25);
        call(base + "/a?utm_medium=ios", new UtmParamInterceptor(info));
        Uri uri = Uri.parse(seenUri);
        assertEquals("undefined", uri.getQueryParameter("utm_source"));
        // The caller's utm_medium stays the only value; no second value is added next to it.
        assertEquals(Arrays.asList("ios"), uri.getQueryParameters("utm_medium"));
        assertEquals("720", uri.getQueryParameter("utm_term"));
        assertEquals("dev1", uri.getQueryParameter("utm_content"));
        assertEquals("10", uri.getQueryParameter("ci"));
        assertEquals("msid1", uri.getQueryParameter("msid"));
        assertEquals("31.5", uri.getQueryParameter("lat"));
        assertEquals("121.25", uri.getQueryParameter("lng"));
        assertEquals("tok", uri.getQueryParameter("token"));
        // RequestInfo has no user id set here, and no userid parameter appears.
        assertFalse(uri.getQueryParameterNames().contains("userid"));
        // A trace id 36 characters long is added to the request.
        assertEquals(36, uri.getQueryParameter("__reqTraceID").length());
    }

    @Test public void uuidIsAddedOnlyWhenAbsent() throws Exception {
        // The supplied id contains a space and an ampersand, so it reads back intact only if it is
        // encoded as a single query value.
        UuidInterceptor interceptor = new UuidInterceptor(() -> "id 1&x");
        call(base + "/a?b=1", interceptor);
        assertEquals("id 1&x", Uri.parse(seenUri).getQueryParameter("uuid"));
        // An empty uuid parameter counts as present, so the URI reaches the server unchanged.
        call(base + "/a?uuid=", interceptor);
        assertEquals("/a?uuid=", seenUri);
    }

    @Test public void apiHostIsMovedToHttps() throws Exception {
        final String[] sent = new String[1];
        // Records the URL as HttpsRedirectInterceptor left it, then sends the call to the local
        // server instead, so no request leaves the machine.
        Interceptor capture = chain -> {
            sent[0] = chain.request().urlString();
            return chain.proceed(chain.request().newBuilder().url(base + "/done").build());
        };
        call("http://api.service.example/v1/http/x?u=http://a", new HttpsRedirectInterceptor(), capture);
        // Only the scheme is changed for this host; "http" inside the path and inside the query
        // stays as it is.
        assertEquals("https://api.service.example/v1/http/x?u=http://a", sent[0]);
        call(base + "/plain", new HttpsRedirectInterceptor(), capture);
        // A request to any other host keeps its scheme.
        assertEquals(base + "/plain", sent[0]);
    }

    @Test public void forwardRulesFromPrefsRewriteUrlPrefixes() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cbox", Context.MODE_PRIVATE);
        // Rules are "from=>to" prefix pairs. The "bad" entry has no separator, and it must not
        // stop the valid rule from applying.
        prefs.edit().putStringSet("forward_rules", new HashSet<>(Arrays.asList(base + "/old?=>" + base + "/new?", "bad"))).commit();
        ForwardRuleInterceptor interceptor = new ForwardRuleInterceptor(prefs);
        // The prefix base/old? is replaced by base/new? and the rest, x=1, is kept.
        call(base + "/old?x=1", interceptor);
        assertEquals("/new?x=1", seenUri);
        prefs.edit().putStringSet("forward_rules", new HashSet<>(Arrays.asList(base + "/a=>" + base + "/b"))).commit();
        // The rule set is read from the preferences on each call, so replacing the stored set
        // drops the old rule at once.
        call(base + "/old?x=1", interceptor);
        assertEquals("/old?x=1", seenUri);
        DeviceInfo.channel = "meituan";
        // Once the channel differs from the value set in start, the stored a=>b rule is not
        // applied.
        call(base + "/a", interceptor);
        assertEquals("/a", seenUri);
    }
}
