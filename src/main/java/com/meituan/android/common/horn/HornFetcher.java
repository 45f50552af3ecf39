/*
 * One fetcher per process keeps a callback per key and reports any kept config at once. It then
 * fetches on a single background thread when a key registers and each time the alarm manager's
 * poll fires for that key. Each fetch posts the key and device details, then stores the poll count
 * and the content in preferences. It calls back only when the content differs from the kept copy,
 * or with failure. Preferences hold two entries per key: the content under the key itself and the
 * poll count under "poll_" plus the key.
 */
package com.meituan.android.common.horn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.Response;
import com.sankuai.meituan.retrofit2.ResponseBody;
import com.sankuai.meituan.retrofit2.Retrofit;
import com.sankuai.meituan.retrofit2.callfactory.urlconnection.UrlConnectionCallFactory;
import com.sankuai.meituan.retrofit2.converter.gson.GsonConverterFactory;
import com.sankuai.meituan.retrofit2.raw.RawCall;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches each registered key's config from the Horn server, keeps it in preferences and calls
 * back when it changes. The server answers {"poll_duration":n,"content":{..}}; n is the number of
 * 60 s alarm ticks between polls, -1 for none.
 */
class HornFetcher {

    private static final String BASEURL = "http://horn.example/";
    private static final String PREF_NAME = "horn_config";
    private static final String SDK_VERSION = "0.1.8";

    private static volatile HornFetcher sInstance;

    private final Context mContext;
    private final HornService mService;
    private final SharedPreferences mPrefs;
    /**
     * Keyed by config type, so a second register for the same type replaces the callback and only
     * the latest one hears later fetches.
     */
    private final Map<String, HornCallback> mCallbacks = new ConcurrentHashMap<String, HornCallback>();
    /**
     * All fetches run one at a time in order on this thread, so fetch's compare-then-store of kept
     * content never overlaps with itself.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    static class ReportResponse {
        int status;
    }

    /**
     * Both arguments matter only on the first call; later calls return the existing instance and
     * ignore them.
     */
    static synchronized HornFetcher getInstance(Context context, RawCall.Factory factory) {
        if (sInstance == null) {
            sInstance = new HornFetcher(context, factory);
        }
        return sInstance;
    }

    private HornFetcher(Context context, RawCall.Factory factory) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mService = new Retrofit.Builder().baseUrl(BASEURL)
                .callFactory(factory == null ? UrlConnectionCallFactory.create() : factory)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(HornService.class);
    }

    void register(final String type, HornCallback callback) {
        if (TextUtils.isEmpty(type)) {
            return;
        }
        mCallbacks.put(type, callback);
        // A kept copy is reported synchronously on the caller's thread, before any network work.
        String kept = mPrefs.getString(type, null);
        if (kept != null) {
            callback.onChanged(true, kept);
        }
        fetchAsync(type);
        // Each poll the alarm manager sends for this type schedules another fetch; the message
        // arguments are ignored.
        HornAlarmManager.getInstance(mContext).optPollCallback(type, new MsgCallback() {
            @Override
            public void MsgArrives(int what, String msg, Map<String, Object> extra) {
                fetchAsync(type);
            }
        });
    }

    /**
     * Gives -1, meaning no polling, until a successful fetch has stored a value.
     */
    int obtainPollDuration(String type) {
        return mPrefs.getInt("poll_" + type, -1);
    }

    private void fetchAsync(final String type) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fetch(type);
            }
        });
    }

    private void fetch(String type) {
        // Looked up before the request, so a callback replaced while the request runs is not the
        // one called.
        HornCallback callback = mCallbacks.get(type);
        String content = null;
        boolean success = false;
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("type", type);
            params.put("os", "android");
            params.put("osVersion", Build.VERSION.RELEASE);
            params.put("sdkVersion", SDK_VERSION);
            params.put("package", mContext.getPackageName());
            Call<ResponseBody> call = mService.loadBabelConfig(params, new HashMap<String, String>());
            Response<ResponseBody> response = call.execute();
            if (response != null && response.code() == 200 && response.body() != null) {
                JSONObject json = new JSONObject(response.body().string());
                // Stored on every successful fetch, even when the content is unchanged; a missing
                // poll_duration stores -1.
                mPrefs.edit().putInt("poll_" + type, json.optInt("poll_duration", -1)).apply();
                Object value = json.opt("content");
                // Missing or JSON null content becomes "", so success always comes with non-null
                // content, and an object is kept as its JSON text, e.g. {"a":1}.
                content = value == null || value == JSONObject.NULL ? "" : value.toString();
                success = true;
            }
        } catch (Throwable e) {
            // A non-200 reply, a null body, a network error or a body that is not JSON all leave
            // success false and content null.
            Logw.e(Logw.TAG, "fetch " + type, e);
        }
        // With no callback, the content is not stored either, though the poll count already was.
        if (callback == null) {
            return;
        }
        if (!success) {
            callback.onChanged(false, null);
        } else if (!content.equals(mPrefs.getString(type, null))) {
            mPrefs.edit().putString(type, content).apply();
            callback.onChanged(true, content);
        }
    }
}
