/*
 * Collects per-page timing measurements and posts them to a report server in one batch when the
 * page finishes. start creates a reporter keyed by page tag and stamps its start time.
 * recordElapsed and recordValue fill that reporter's index-to-value table, and finish uploads it
 * if the "base" log type is switched on, then removes it in every case. Device id, app version and
 * network type are static and filled by the first reporter constructed, so later reports share
 * them. Uploads run on a shared background executor, and failures are only logged in debug mode.
 */
package com.dianping.monitor.impl;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.dianping.logreportswitcher.core.Switcher;
import com.dianping.monitor.MonitorUtils;
import com.dianping.monitor.PlatformInfo;
import com.dianping.networklog.NetworkTypeDetector;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 批量上传测速数据
 */
class SpeedReporter {
    private static final String TAG = SpeedReporter.class.getSimpleName();

    /**
     * Read once when the class loads; it gates every log call in this class.
     */
    static boolean debug = MonitorDebugConfig.DEBUG;
    /**
     * Because the work queue is unbounded, a ThreadPoolExecutor never grows past its core size of
     * one, so uploads are sent one at a time, in submission order.
     */
    private static Executor executor = new ThreadPoolExecutor(1, 2, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private static String deviceId;
    private static String appVersion;
    /**
     * 0 means not detected yet; each new reporter retries detection while the value is still 0.
     */
    private static int networkType = 0;
    /**
     * Holds live reporters keyed by page tag; an entry exists from start until finish is called
     * for that tag.
     */
    private static HashMap<String, SpeedReporter> reports = new HashMap<>();
    /**
     * Appended as a decimal number to baseUrl to form the upload URL, read at send time rather
     * than when upload is called.
     */
    static int urlSuffix = 0;

    private int platform;
    private String baseUrl;
    private String pageTag;
    private String unionId;

    private long startTime;
    /**
     * Maps an index to a value; put on an existing index replaces the old value, and keyAt walks
     * keys in ascending order.
     */
    private SparseIntArray timings;

    private SpeedReporter(Context context, String baseUrl, String unionId,
            String pageTag, long startTime) {
        this.pageTag = pageTag;
        this.baseUrl = baseUrl;
        this.unionId = unionId;
        this.startTime = startTime;
        this.platform = new PlatformInfo(context).getPlatform();
        timings = new SparseIntArray();
        // Each device-wide value is fetched only while it is still unset, so once set, later
        // reporters keep it even if the network changes.
        if (networkType == 0) {
            networkType = new NetworkTypeDetector(context).getNetworkType2();
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(appVersion)) {
            appVersion = MonitorUtils.getVersionName(context);
        }
    }

    private SpeedReporter(Context context, String baseUrl, String unionId, String pageTag) {
        this(context, baseUrl, unionId, pageTag, System.currentTimeMillis());
    }

    /**
     * Replaces any reporter already registered under the same tag and drops that reporter's
     * recorded timings; the start time is taken here.
     */
    public static void start(Context context, String baseUrl, String unionId, String pageTag) {
        reports.put(pageTag, new SpeedReporter(context, baseUrl, unionId, pageTag));
    }

    /**
     * Stores the milliseconds since start, cast to int: a start of 1000 and a current time of 1350
     * store 350 under the index. An unknown tag is ignored.
     */
    public static void recordElapsed(String pageModule, int index) {
        if (!reports.containsKey(pageModule)) {
            if (debug)
                Log.e(TAG, pageModule + "no exist");
            return;
        }
        SpeedReporter report = reports.get(pageModule);
        long now = System.currentTimeMillis();
        report.timings.put(index, (int) (now - report.startTime));
    }

    /**
     * Stores the caller's value as given, under the index, for a page already started; an unknown
     * tag is ignored.
     */
    public static void recordValue(String pageModule, int index, int value) {
        if (!reports.containsKey(pageModule)) {
            if (debug)
                Log.e(TAG, pageModule + "no exist");
            return;
        }
        SpeedReporter report = reports.get(pageModule);
        report.timings.put(index, value);
    }

    /**
     * 页面加载完成时,上传指定页面测速
     */
    private void upload() {
        // When nothing was recorded, no request is sent.
        if (timings.size() > 0) {
            // The body is "v=2&unionId=<id>&content=" followed by tab-separated start time,
            // platform, network type, the constant 1, device id, app version and page tag, then
            // the timing pairs.
            StringBuilder builder = new StringBuilder("v=2&unionId=" + unionId + "&content=");
            builder.append(startTime);
            builder.append('\t');
            builder.append(platform);
            builder.append('\t');
            builder.append(networkType);
            builder.append('\t');
            builder.append(1);
            builder.append('\t');
            builder.append(deviceId);
            builder.append('\t');
            builder.append(appVersion);
            builder.append('\t');
            builder.append(pageTag);
            builder.append('\t');

            // Each entry becomes key-value, separated by tabs, with a newline after the last:
            // {1:120, 3:450} gives "1-120\t3-450\n".
            for (int i = 0; i < timings.size(); i++) {
                int key = timings.keyAt(i);
                builder.append(key);
                builder.append('-');
                builder.append(timings.get(key));
                if (i == timings.size() - 1) {
                    builder.append('\n');
                } else {
                    builder.append('\t');
                }
            }

            if (debug)
                Log.d(TAG, builder.toString());

            // Sending happens later on the executor thread; the runnable captures the finished
            // builder and this reporter's baseUrl.
            executor.execute(new Runnable() {

                @Override
                public final void run() {
                    InputStream is = null;
                    OutputStream os = null;
                    HttpURLConnection urlConnect = null;
                    try {
                        String reportUrl = baseUrl + urlSuffix;
                        if (debug)
                            Log.d(TAG, "speed url :" + baseUrl);
                        URL url = new URL(reportUrl);
                        urlConnect = (HttpURLConnection) url.openConnection();
                        urlConnect.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        urlConnect.setReadTimeout(15000);
                        urlConnect.setConnectTimeout(15000);
                        urlConnect.setDoInput(true);
                        urlConnect.setDoOutput(true);
                        urlConnect.setRequestMethod("POST");
                        os = urlConnect.getOutputStream();
                        os.write(builder.toString().getBytes("utf-8"));
                        is = urlConnect.getInputStream();
                        // Integer division groups statuses by class: 200 and 204 both give 2.
                        if ((urlConnect.getResponseCode() / 100) == 2) {
                            if (debug)
                                Log.d(TAG, "Speed report send success");
                        } else {
                            if (debug)
                                Log.e(TAG, "Failed to send speed report");
                        }
                    } catch (Exception e) {
                        if (debug) Log.e(TAG, "Failed to send speed report " + e);
                    } catch (Error e) {
                        if (debug) Log.e(TAG, "Failed to send speed report " + e);
                    } finally {
                        // Each close has its own try, so a failure closing one stream still lets
                        // the other close and the connection disconnect.
                        if (os != null) {
                            try {
                                os.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (urlConnect != null) {
                            urlConnect.disconnect();
                        }
                    }
                }
            });
        }
    }

    /**
     * The entry is removed whether or not an upload happened, so later record calls for this tag
     * are ignored until start is called again.
     */
    public static void finish(String pageModule) {
        if (!reports.containsKey(pageModule)) {
            if (debug)
                Log.e(TAG, pageModule + "no exist");
            return;
        } else {
            SpeedReporter report = reports.get(pageModule);
            if (Switcher.instance.isLogTypeEnabled("base")) {
                // 根据开关判断是否上传
                report.upload();
            }
            reports.remove(pageModule);
        }
    }
}
