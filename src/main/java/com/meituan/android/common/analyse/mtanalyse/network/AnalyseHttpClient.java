/*
 * Wraps another HttpClient so that every request sent through it carries a fresh timing map in its
 * HttpContext. Each execute overload stores a HashMap holding the current time as startTime under
 * MT_NETWORK_ANA. It then hands the request, any response handler and that context to the wrapped
 * client, which does all the real work. Overloads without a context build a new BasicHttpContext,
 * while overloads given one write into it. AnalyseHttpInterceptor later looks the map up under the
 * same key to add request and response data and log it.
 */
package com.meituan.android.common.analyse.mtanalyse.network;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * HttpClient proxy to collect information of each request and response
 * that go through this client
 *
 */
public class AnalyseHttpClient implements HttpClient {
    /**
     * Every call is delegated to this client; the wrapper holds no other state.
     */
    private final HttpClient realClient;

    /**
     * Wrap a client instance to collect information about each http
     * request/response
     * @param realClient A HttpClient instance
     */
    public AnalyseHttpClient(final HttpClient realClient) {
        this.realClient = realClient;
    }

    /**
     * Exposes the wrapped client; requests executed on it directly get no startTime map and so are
     * never tracked.
     */
    public HttpClient getRealClient() {
        return this.realClient;
    }

    @Override
    public HttpParams getParams() {
        return this.realClient.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return this.realClient.getConnectionManager();
    }

    /**
     * Context attribute key shared with AnalyseHttpInterceptor; both sides must use this same
     * constant or the interceptor finds no map and records nothing.
     */
    public static final String MT_NETWORK_ANA = "mt_network_ana";

    /**
     * Puts a new map on each call, replacing any map the context already held under the key, so a
     * reused context tracks only its latest request; the same context object is returned, now
     * mutated.
     */
    private HttpContext logStartTime(HttpContext context) {
        Map<String, Object> trackMap = new HashMap<>();
        trackMap.put("startTime", System.currentTimeMillis());
        context.setAttribute(MT_NETWORK_ANA, trackMap);
        return context;
    }
    @Override
    public HttpResponse execute(final HttpUriRequest request) throws IOException {
        HttpContext context = logStartTime(new BasicHttpContext());
        return this.realClient.execute(request, context);
    }

    @Override
    public HttpResponse execute(final HttpUriRequest request, final HttpContext context) throws IOException {
        HttpContext context2;
        // A null context cannot take the attribute, so a fresh one is made; otherwise the caller's
        // context is written into and the caller can read the filled map from it after the call
        // returns.
        if(context == null){
            context2 = logStartTime(new BasicHttpContext());
        }else{
            context2 =  logStartTime(context);
        }
        return this.realClient.execute(request, context2);
    }

    @Override
    public HttpResponse execute(final HttpHost host, final HttpRequest request) throws IOException {
        HttpContext context = logStartTime(new BasicHttpContext());
        return this.realClient.execute(host, request, context);
    }

    @Override
    public HttpResponse execute(final HttpHost host, final HttpRequest request, final HttpContext context) throws IOException {
        HttpContext context2;
        if(context == null){
            context2 = logStartTime(new BasicHttpContext());
        }else{
            context2 =  logStartTime(context);
        }
        return this.realClient.execute(host, request, context2);
    }

    @SuppressWarnings("MethodOverloadsMethodOfSuperclass")
    @Override
    public <T> T execute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler) throws IOException {
        HttpContext context = logStartTime(new BasicHttpContext());
        // The handler overloads still pass the context, so the interceptor sees the map even
        // though the caller only gets the handler's result.
        return this.realClient.execute(request, responseHandler, context);
    }

    @Override
    public <T> T execute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler,
                         final HttpContext context) throws IOException {
        HttpContext context2;
        if(context == null){
            context2 = logStartTime(new BasicHttpContext());
        }else{
            context2 =  logStartTime(context);
        }
        return this.realClient.execute(request, responseHandler, context2);
    }

    @Override
    public <T> T execute(final HttpHost host, final HttpRequest request, final ResponseHandler<? extends T> responseHandler) throws IOException {
        HttpContext context = logStartTime(new BasicHttpContext());
        return this.realClient.execute(host, request, responseHandler, context);
    }

    @Override
    public <T> T execute(final HttpHost host, final HttpRequest request, final ResponseHandler<? extends T> responseHandler,
                         final HttpContext context) throws IOException {
        HttpContext context2;
        if(context == null){
            context2 = logStartTime(new BasicHttpContext());
        }else{
            context2 =  logStartTime(context);
        }
        return this.realClient.execute(host, request, responseHandler, context2);
    }
}
