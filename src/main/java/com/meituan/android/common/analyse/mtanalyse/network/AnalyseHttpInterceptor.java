/*
 * Fills in and reports the timing map that AnalyseHttpClient leaves in each HttpContext. The
 * request side records send time, method and URI. The response side records the response time and,
 * for JSON bodies only, buffers the body, adds end time, status code and length, runs a subclass
 * hook and logs the map as a network event.
 */
package com.meituan.android.common.analyse.mtanalyse.network;

import com.meituan.android.common.analyse.MtAnalyzer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HttpContext;

public class AnalyseHttpInterceptor implements HttpRequestInterceptor,
        HttpResponseInterceptor {

    @Override
    public void process(final HttpRequest request, final HttpContext context) {
        Object obj = context == null ? null : context.getAttribute(AnalyseHttpClient.MT_NETWORK_ANA);
        // Only a HashMap under the key is used, which is what AnalyseHttpClient stores; without
        // one nothing is recorded.
        if (obj instanceof HashMap) {
            @SuppressWarnings("unchecked")
            Map<String, Object> trackMap = (Map<String, Object>) obj;

            trackMap.put("requestTime", System.currentTimeMillis());
            trackMap.put("method", request.getRequestLine().getMethod());
            trackMap.put("URL", request.getRequestLine().getUri());
        }
    }

    @Override
    public void process(final HttpResponse response, final HttpContext context) throws IOException {
        Object obj = context == null ? null : context.getAttribute(AnalyseHttpClient.MT_NETWORK_ANA);
        if (obj instanceof HashMap) {
            @SuppressWarnings("unchecked")
            Map<String, Object> trackMap = (Map<String, Object>) obj;
            trackMap.put("responseTime", System.currentTimeMillis());
            final HttpEntity entity = response.getEntity();

            // Responses without a body or Content-Type keep only responseTime and are never
            // logged.
            if (entity == null || entity.getContentType() == null) {
                return;
            }
            String JSON_TYPE = "application/json";
            HeaderElement[] headerElements = entity.getContentType().getElements();
            // Element names exclude parameters, so application/json; charset=utf-8 yields
            // application/json and matches, case ignored.
            for (HeaderElement headerElement : headerElements) {
                if (headerElement.getName().equalsIgnoreCase(JSON_TYPE)) {
                    // BufferedHttpEntity reads a non-repeatable or unknown-length body into
                    // memory, giving a real length; setting it back on the response keeps the body
                    // readable downstream.
                    BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
                    response.setEntity(bufferedHttpEntity);

                    trackMap.put("endTime", System.currentTimeMillis());
                    trackMap.put("statusCode", response.getStatusLine().getStatusCode());
                    trackMap.put("length", bufferedHttpEntity.getContentLength());
                    this.attachOtherAnalyseInfo(trackMap);
                    MtAnalyzer.getInstance().logEvent("network", trackMap);
                    // Stops at the first JSON element, so a response is logged at most once.
                    break;
                }
            }
        }
    }

    /**
     * Empty hook run just before logging; subclasses override it to add entries to the map.
     */
    protected void attachOtherAnalyseInfo(Map<String, Object> trackMap) {
    }
}
