/*
 * Compresses a log payload with GZIP and posts it through a Retrofit service built once in the
 * constructor, retrying according to the HTTP status with a pause after each attempt. While
 * KiteFly.isMock is set, the constructor's interceptor redirects each request to a mock host and
 * keeps the original host and scheme in headers. triggerNetOpt builds the gzip body and runs the
 * call in a loop bounded by retryTimes and spaced by sleepForNext. It reports whether a response
 * body arrived and how many bytes were sent. Every pause blocks the calling thread.
 */
package com.meituan.android.common.kitefly;

import android.content.Context;
import android.text.TextUtils;

import com.meituan.android.common.kitefly.utils.Logw;
import com.meituan.uuid.d;
import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.HttpUrl;
import com.sankuai.meituan.retrofit2.Interceptor;
import com.sankuai.meituan.retrofit2.Request;
import com.sankuai.meituan.retrofit2.RequestBody;
import com.sankuai.meituan.retrofit2.RequestBodyBuilder;
import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.meituan.retrofit2.Retrofit;
import com.sankuai.meituan.retrofit2.callfactory.urlconnection.UrlConnectionCallFactory;
import com.sankuai.meituan.retrofit2.converter.gson.GsonConverterFactory;
import com.sankuai.meituan.retrofit2.raw.RawCall;
import com.sankuai.meituan.retrofit2.raw.RawResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.zip.GZIPOutputStream;

/**
 * 文件上传，负责日志的打包、上传
 */
class LogUploader {

    /**
     * Paths declared on LogUploadService resolve against this base URL.
     */
    private static final String BASEURL = "http://upload.example/";

    private final LogUploadService retrofitService;

    /**
     * A null factory falls back to the URL-connection call factory.
     */
    LogUploader(final Context context, RawCall.Factory rawCallFactory) {
        if (rawCallFactory == null) {
            rawCallFactory = UrlConnectionCallFactory.create();
        }
        retrofitService = new Retrofit.Builder().baseUrl(BASEURL)
                .callFactory(rawCallFactory)
                .addConverterFactory(GsonConverterFactory.create())
                .addInterceptor(new Interceptor() {
                    @Override
                    public RawResponse intercept(Chain chain) throws IOException {
                        Request request = null;
                        try {
                            request = chain.request();
                            // Mock rewriting keeps the raw path and query but swaps the scheme and
                            // host. request is reassigned only after the whole builder succeeds,
                            // so a throwable while rewriting is swallowed and the unmodified
                            // request is sent instead.
                            if (KiteFly.isMock) {
                                String url = request.url();
                                URI uri = new URI(url);
                                HttpUrl.Builder builder = new HttpUrl.Builder();
                                builder.scheme("http")
                                        .host("mockproxy.example")
                                        .encodedPath(uri.getRawPath())
                                        .query(uri.getRawQuery());
                                Request.Builder mockRequest = request.newBuilder().url(builder.build().toString());
                                // The original host and scheme, which the rewritten URL no longer
                                // holds, are carried in headers.
                                mockRequest.addHeader("MKOriginHost", uri.getHost());
                                mockRequest.addHeader("MKScheme", uri.getScheme());
                                mockRequest.addHeader("MKTunnelType", "http");
                                mockRequest.addHeader("MKAppID", "<MOCK_APP_ID>");
                                String unionId = d.a().b(context);
                                // The id header is added only when the lookup returns a non-empty
                                // string.
                                if (!TextUtils.isEmpty(unionId)) {
                                    mockRequest.addHeader("mkunionid", unionId);
                                }
                                request = mockRequest.build();
                            }
                        } catch (Throwable e) {
                        }
                        return chain.proceed(request);
                    }
                })
                .build()
                .create(LogUploadService.class);
    }

    /**
     * 发送日志,上报数据统计考虑日志服务器当前压力(以是否返回200为标识)
     */
    UploaderResult triggerNetOpt(String content) {
        UploaderResult result = null;
        // A null or empty content returns null without touching the network.
        if (!TextUtils.isEmpty(content)) {
            byte[] dataBytes = null;
            ByteArrayOutputStream bis = new ByteArrayOutputStream();
            GZIPOutputStream gos = null;
            try {
                gos = new GZIPOutputStream(bis);
                gos.write(content.getBytes("UTF-8"));
                gos.flush();
                // Closing the GZIP stream writes its trailer, so toByteArray must come after this
                // close; a flush alone leaves the output incomplete.
                gos.close();
                bis.close();
                dataBytes = bis.toByteArray();
            } catch (Throwable t) {
                Logw.e("FLY_DEBUG", "LogUploader triggerNetOpt", t);
                dataBytes = null;
            } finally {
                try {
                    bis.close();
                    if (gos != null) {
                        gos.close();
                    }
                } catch (IOException e) {
                    Logw.e("FLY_DEBUG", "LogUploader triggerNetOpt", e);
                }
            }
            if (dataBytes != null) {
                RequestBody data = RequestBodyBuilder.build(dataBytes, "application/octet-stream");
                // traffic reports the compressed body size, not the length of content.
                long uploadSize = data.contentLength();
                Call call = retrofitService.postLogData(data);
                if (call != null) {
                    boolean isResult = false;
                    int httpResp = -1;
                    int serveResult = -1;
                    try {
                        // With retryTimes at 3, a retryable client error allows at most three
                        // attempts, each followed by a 200 ms pause: 3 becomes 2 and retries, 2
                        // becomes 1 and retries, and 1 becomes 0 and stops.
                        int retryTime = obtainRetryTimes();
                        while (true) {
                            // Each pass, the first included, executes a fresh clone, since a call
                            // object may be executed only once.
                            call = call.clone();
                            Response response = call.execute();
                            if (response != null) {
                                httpResp = response.code();
                                Logw.d("FLY_DEBUG", "loguploader url:" + response.url());
                                Logw.d("FLY_DEBUG", "loguploader httpCode:" + httpResp);
                                Logw.d("FLY_DEBUG", "loguploader message:" + response.message());
                                // A 200 with a body is the only case that sets isResult; a 200
                                // without a body pauses and returns null.
                                if (httpResp == 200) {
                                    if (response.body() != null) {
                                        ReportResponse reportResp = (ReportResponse) response.body();
                                        serveResult = reportResp.status;
                                        Logw.d("FLY_DEBUG", "loguploader statusCode:" + serveResult);
                                        isResult = true;
                                        // httpResp is 200 here, so this pause happens only when
                                        // the body's status field is not 200; the loop still ends
                                        // and the upload counts as answered.
                                        if (httpResp != 200 || serveResult != 200) {
                                            sleepForNext();
                                        }
                                        break;
                                    } else {
                                        sleepForNext();
                                        return null;
                                    }
                                }
                                // Codes below 500 other than 413, such as 404, are retried. 413
                                // and any 5xx pause once and stop immediately, ending with
                                // isResult false rather than null.
                                if (httpResp < 500 && httpResp != 413) {
                                    retryTime--;
                                    sleepForNext();
                                    if (retryTime > 0 && !Thread.currentThread().isInterrupted()) {
                                        continue;
                                    }
                                } else {
                                    sleepForNext();
                                }
                                break;
                            } else {
                                sleepForNext();
                                return null;
                            }
                        }
                    } catch (Throwable e) {
                        // Any throwable from execute or from reading the body also ends with null,
                        // after a pause unless both codes had already reached 200.
                        if (httpResp != 200 || serveResult != 200) {
                            sleepForNext();
                        }
                        return null;
                    }
                    // Reached only by a break, so the result carries isResult true for a 200 with
                    // a body. It carries false when retries ran out, the thread was interrupted,
                    // or the code was 413 or 5xx.
                    result = new UploaderResult();
                    result.isResult = isResult;
                    result.traffic = uploadSize;
                }
            }
        }
        return result;
    }

    /**
     * 获取已经设定的次数
     */
    private int obtainRetryTimes() {
        return retryTimes();
    }

    /**
     * 本次请求失败，休眠一段时间
     */
    private void sleepForNext() {
        try {
            // An interrupt ends the pause early; it is printed and kept set for the caller, and no
            // further try follows.
            Thread.sleep(retryDuration());
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 重试次数默认为3
     */
    private int retryTimes() {
        return 3;
    }

    /**
     * 重试的默认时间间隔为200毫秒
     */
    private long retryDuration() {
        // Pause length in milliseconds, so three failed attempts spend 600 ms asleep on top of the
        // request time.
        return 200;
    }
}
