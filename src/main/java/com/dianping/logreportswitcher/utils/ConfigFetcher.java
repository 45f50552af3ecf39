/*
 * Downloads the switch configuration on a background thread and hands it to ConfigManager. fetch
 * guards with the shared fetching flag so only one download runs at a time. The worker builds a
 * GET request from the app id, the version name and headers from AppInfoUtils, then responseWork
 * reads the body, gunzips it and passes the text to ConfigManager's callback and saveConfig. Every
 * outcome inside the worker, success or failure, ends by clearing the fetching flag so a later
 * fetch can start.
 */
package com.dianping.logreportswitcher.utils;

import android.text.TextUtils;
import android.util.Log;

import com.dianping.logreportswitcher.ConfigListener;
import com.dianping.logreportswitcher.LogReportSwitcher.Holder.AppHolder;
import com.dianping.logreportswitcher.Logger;
import com.dianping.logreportswitcher.SwitchConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFetcher {
    private static String TAG = ConfigFetcher.class.getSimpleName();

    /**
     * Created lazily inside the synchronized fetch; true while a worker thread is running, and
     * cleared only by that worker or when starting the thread fails.
     */
    private static AtomicBoolean fetching;

    /**
     * Never changed here, so the plain http base address is the one used.
     */
    private static boolean useHttps = false;

    /**
     * Keyed by a listener's toString; the values are weak references, so registration does not
     * keep a listener reachable. Emptied by clearListeners after each attempt.
     */
    private static ConcurrentHashMap<String, WeakReference<ConfigListener>> listeners = new ConcurrentHashMap<>();

    public static synchronized void fetch(final SwitchConfig switchConfig) {
        if (switchConfig == null) {
            return;
        }
        if (fetching == null) {
            fetching = new AtomicBoolean(false);
        }

        // 防护一下
        if (fetching.get()) {
            return;
        }

        // 置上标记进行异步操作
        if (!fetching.compareAndSet(false, true)) {
            return;
        }

        try {
            new Thread(new Runnable() {
                private ConfigListener listener;

                @Override
                public void run() {
                    if (listener != null) {
                        listeners.put(listener.toString(), new WeakReference<>(listener));
                    }
                    HttpURLConnection con = null;
                    InputStream is = null;
                    try {
                        Log.e(TAG, "start request config.");
                        String baseurl = useHttps ? "https://staging.example/broker-service/api/config"
                                + "?op=all&v=3&" : "http://config.example/broker-service/api/config?"
                                + "op=all&v=3&";
                        Log.i(TAG, "URL Path : " + baseurl);
                        // Example: with appId 12 and version 1.0 the query ends in
                        // appId=12&appVersion=1.0&compress=false; the values are appended without
                        // URL encoding.
                        String urlpath = baseurl
                                + "appId=" + switchConfig.getAppId() + "&"
                                + "appVersion=" + AppInfoUtils.getVersionName(AppHolder.context) + "&"
                                + "compress=false";
                        URL url = new URL(urlpath);
                        con = (HttpURLConnection) url.openConnection();

                        Set<Map.Entry<String, String>> headerMap = AppInfoUtils.buildHeaders(AppHolder.context, switchConfig).entrySet();
                        Logger.error(TAG, "header:" + headerMap.toString());
                        for (Map.Entry<String, String> entry : headerMap) {
                            if (entry == null) {
                                continue;
                            }
                            con.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                        con.setReadTimeout(15000);
                        con.setConnectTimeout(20000);
                        con.setRequestMethod("GET");
                        is = con.getInputStream();

                        // getInputStream above throws for an error status, so a 4xx or 5xx
                        // response lands in the catch rather than failing this check;
                        // ConfigManager is reset before any new config is processed.
                        int respCode = con.getResponseCode();
                        ConfigManager.getInstance().reset();
                        if ((respCode / 100) == 2) { // 200,201,202...
                            responseWork(is, con);
                        }
                    } catch (Exception e) {
                        // 异常，不重试
                        ConfigManager.getInstance().reset();
                        // Failures are not retried: state is reset, listeners are dropped, and the
                        // flag is still released after the finally below.
                        clearListeners();
                        Logger.error(TAG, e);
                    } catch (AssertionError | InternalError e2) {
                        // 不重试
                        ConfigManager.getInstance().reset();
                        clearListeners();
                        Logger.error(TAG, e2);
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (con != null) {
                            try {
                                con.disconnect();
                            } catch (AssertionError e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Reached after the finally on every outcome that run handles, including the
                    // caught errors, so the next fetch call can proceed.
                    fetching.set(false);
                }
            }).start();
        } catch (Exception e) {
            // Thread creation or start failed, so no worker exists to clear the flag; it is
            // released here instead.
            fetching.set(false);
            Logger.error(TAG, e);
        } catch (AssertionError | InternalError e2) {
            fetching.set(false);
            Logger.error(TAG, e2);
        }
    }

    /**
     * Reads the whole stream into memory in 1 KB chunks, treats it as gzip data and decodes it as
     * text in the platform default charset; an empty body or an empty decompressed result returns
     * without touching the saved config or the listeners.
     */
    private static void responseWork(InputStream is, HttpURLConnection con) throws IOException, JSONException {
        byte[] bytes = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) >= 0) {
            baos.write(buffer, 0, len);
        }
        bytes = baos.toByteArray();
        if (GzipUtils.isEmpty(bytes)) {
            return;
        }
        bytes = GzipUtils.gunzip(bytes);
        Logger.debug("LogReportSwitcher", "1 > fetch config form net");
        if (GzipUtils.isEmpty(bytes)) {
            return;
        }
        String body = new String(bytes);
        int responseCode = con.getResponseCode();
        Logger.error(TAG, body);
        if ((responseCode / 100) == 2) {
            Logger.error(TAG, body);
            if (!TextUtils.isEmpty(body)) {
                // Parsing the body as a JSONObject first means malformed JSON throws JSONException
                // before the callback or saveConfig run, so unparseable text is never stored.
                JSONObject json = new JSONObject(body);
                ConfigManager configManager = ConfigManager.getInstance();
                if (configManager.callback != null) {
                    configManager.callback.onConfig(body);
                }
                ConfigManager.saveConfig(body);
                String.valueOf(json.optJSONArray("hertz"));
                clearListeners();
            } else {
                clearListeners();
            }
        } else {
            // 网络异常
            Logger.error(TAG, "responseCode:" + responseCode);
            clearListeners();
        }
    }

    /**
     * Removes every registered listener; called on success, on an HTTP failure and on exceptions
     * alike.
     */
    private static void clearListeners() {
        // 清除全部listener
        if (listeners != null) {
            Iterator<Map.Entry<String, WeakReference<ConfigListener>>> configListeners
                    = listeners.entrySet().iterator();
            while (configListeners.hasNext()) {
                Map.Entry<String, WeakReference<ConfigListener>> e = configListeners.next();
                if (e != null) {
                    WeakReference<ConfigListener> weakRef = e.getValue();
                    if (weakRef == null || weakRef.get() == null) {
                        continue;
                    }
                    ConfigListener listener = weakRef.get();
                }
            }
            listeners.clear();
        }
    }
}
