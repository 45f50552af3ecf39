/*
 * Process-wide holder of the reporting setup: the token and device id sent to the server, the
 * feature switches in Config, the sampling and API-error flags, and a status code. start() posts a
 * background task that queries the server once. When a reply comes back, the task replaces Config
 * if the reply has one, sets the flags and status, and marks success. It then calls the registered
 * listener with the outcome, whether the request worked or threw. An AtomicBoolean allows at most
 * one fetch at a time, and other classes read the success flag before reporting.
 */
package com.meituan.android.common.performance.common;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.net.ReportApiRetrofit;
import com.meituan.android.common.performance.thread.Task;
import com.meituan.android.common.performance.thread.ThreadManager;
import com.meituan.android.common.performance.utils.AppUtil;
import com.meituan.android.common.performance.utils.LogUtil;
import com.sankuai.meituan.retrofit2.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Configuration {

    private final String LOG_TAG = "Configuration";

    private Config mConfig;
    private String mToken;
    private String mUUID;
    private Long mStartTime;
    /**
     * Codes set in this class: 0 at construction, 1 when the reply flags an API error, 2 when it
     * does not; a failed request leaves the previous value.
     */
    private int mStatus;
    private volatile boolean mApiError;
    private volatile boolean mSampleHit;
    /**
     * True while a getConfigInfo call is running; set back to false after it returns.
     */
    private AtomicBoolean mIsReporting = new AtomicBoolean(false);
    /**
     * Cleared at the start of each fetch, so readers see false while a fetch is in progress even
     * if an earlier fetch succeeded.
     */
    private volatile boolean mIsGetServerConfig;   //成功获取server端配置
    private ConfigCallbackListener mConfigCallbackListener;    //配置回调

    public Configuration() {
        mStartTime = System.currentTimeMillis();
        mConfig = new Config();
        //初始状态
        setStatus(0);
    }

    /**
     * Holder-class idiom: INSTANCE is created when Stub is first touched, which is the first
     * getInstance call, and JVM class initialization makes that happen once. The constructor is
     * still public, so other instances can exist apart from this shared one.
     */
    public static class Stub {
        private static Configuration INSTANCE = new Configuration();
    }

    public static Configuration getInstance() {
        return Stub.INSTANCE;
    }

    public void setApiError(boolean apiError) {
        mApiError = apiError;
    }

    public boolean isSampleHit() {
        return mSampleHit;
    }

    public void setSampleHit(boolean sampleHit) {
        mSampleHit = sampleHit;
    }

    public Config getConfig() {
        return mConfig;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setUUID(String UUID) {
        mUUID = UUID;
    }

    public String getUUID() {
        return mUUID;
    }

    public Long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Long startTime) {
        mStartTime = startTime;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public void start() {
        // The early check only avoids posting extra tasks. Two start calls can both pass it before
        // either task runs, so the compareAndSet inside the task is what limits the work to one
        // fetch at a time.
        if (!mIsReporting.get()) {
            ThreadManager.getInstance().postReport(new Task() {
                @Override
                public void schedule() {
                    if (mIsReporting.compareAndSet(false, true)) {
                        getConfigInfo();
                        mIsReporting.set(false);
                    }
                }
            });
        }
    }

    private void getConfigInfo() {
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("token", getToken());
        queryMap.put("os", "Android");
        queryMap.put("osVersion", Build.VERSION.RELEASE);
        queryMap.put("appVersion", AppUtil.getVersionName(PerformanceManager.getContext()));
        queryMap.put("deviceId", getUUID());
        // Reset before the request so a failed fetch leaves the flag false.
        mIsGetServerConfig = false;
        try {
            // execute() runs the call synchronously on the report thread. Any exception, such as a
            // network failure, goes to the catch below, leaving the success flag false and mConfig
            // unchanged.
            Response<ConfigResult> response = ReportApiRetrofit.getInstance().getConfig(queryMap).execute();
            if (response != null) {
                ConfigResult serverResult = response.body();
                // A response with a null body counts as a failure: flags, status and Config all
                // stay as they were.
                if (serverResult != null) {
                    // A reply without a config object keeps the switches held so far.
                    if (serverResult.config != null) {
                        mConfig = serverResult.config;
                    }
                    setSampleHit(serverResult.sampleHit);
                    setApiError(serverResult.apiError);
                    if (serverResult.apiError) {
                        setStatus(1);
                    } else {
                        setStatus(2);
                    }
                    mIsGetServerConfig = true;
                }
            }
        } catch (Throwable e) {
            LogUtil.e(LOG_TAG, "Config - run: " + e.getMessage(), e);
        }
        // Runs after every attempt, success or not, with the success flag; ConfigurationManager
        // uses it to post its result message.
        if (mConfigCallbackListener != null) {
            mConfigCallbackListener.onCall(mIsGetServerConfig);
        }
    }

    /**
     * Feature switches parsed from the reply's "config" object. The seven boolean switches plus
     * max and min are public and volatile, so updates are visible across threads. crashWifi,
     * loadtime, apptime, traffic and fpsThreshold are private, non-volatile fields reached through
     * accessors.
     */
    public class Config {

        @SerializedName("cpu")
        public volatile boolean cpu;

        @SerializedName("memory")
        public volatile boolean memory;

        @SerializedName("network")
        public volatile boolean network;

        @SerializedName("page")
        public volatile boolean page;

        @SerializedName("fps")
        public volatile boolean fps;

        @SerializedName("crash")
        public volatile boolean crash;

        @SerializedName("anr")
        public volatile boolean anr;

        @SerializedName("max")
        public volatile int max;

        @SerializedName("min")
        public volatile int min;

        @SerializedName("crashWifi")
        private boolean crashWifi;

        @SerializedName("loadtime")
        private boolean loadtime;

        @SerializedName("apptime")
        private boolean apptime;

        @SerializedName("traffic")
        private boolean traffic;

        @SerializedName("fpsThreshold")
        private long fpsThreshold;

        public boolean isCpu() {
            return cpu;
        }

        public void setCpu(boolean cpu) {
            this.cpu = cpu;
        }

        public boolean isMemory() {
            return memory;
        }

        public void setMemory(boolean memory) {
            this.memory = memory;
        }

        public boolean isNetwork() {
            return network;
        }

        public void setNetwork(boolean network) {
            this.network = network;
        }

        public boolean isPage() {
            return page;
        }

        public void setPage(boolean page) {
            this.page = page;
        }

        public boolean isFps() {
            return fps;
        }

        public void setFps(boolean fps) {
            this.fps = fps;
        }

        public boolean isAnr() {
            return anr;
        }

        public void setAnr(boolean anr) {
            this.anr = anr;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public boolean isCrashWifi() {
            return crashWifi;
        }

        public void setCrashWifi(boolean crashWifi) {
            this.crashWifi = crashWifi;
        }

        /**
         * The accessor name differs in case from the field and from its JSON key "loadtime"; the
         * same goes for apptime below.
         */
        public boolean isLoadTime() {
            return loadtime;
        }

        public void setLoadTime(boolean loadtime) {
            this.loadtime = loadtime;
        }

        public boolean isAppTime() {
            return apptime;
        }

        public void setAppTime(boolean appTime) {
            this.apptime = appTime;
        }

        public boolean isTraffic() {
            return this.traffic;
        }

        public void setTraffic(boolean traffic) {
            this.traffic = traffic;
        }

        public boolean isCrash() {
            return crash;
        }

        public void setCrash(boolean crash) {
            this.crash = crash;
        }

        public long getFpsThreshold() {
            return fpsThreshold;
        }

        public void setFpsThreshold(long fpsThreshold) {
            this.fpsThreshold = fpsThreshold;
        }
    }

    /**
     * Shape of the server reply. status is parsed but not read here; getConfigInfo derives its own
     * status from apiError instead.
     */
    public class ConfigResult {

        @SerializedName("status")
        public int status;

        @SerializedName("sampleHit")
        public boolean sampleHit;

        @SerializedName("apiError")
        public boolean apiError;

        @SerializedName("config")
        public Config config;
    }

    /**
     * True only after a fetch that got a non-null reply body; false while a fetch is running and
     * after a failed one.
     */
    public boolean getIsGetServerConfig() {
        return mIsGetServerConfig;
    }

    public interface ConfigCallbackListener {
        void onCall(boolean isServerConfig);
    }

    public ConfigCallbackListener getConfigCallbackListener() {
        return mConfigCallbackListener;
    }

    public void setConfigCallbackListener(ConfigCallbackListener configCallbackListener) {
        mConfigCallbackListener = configCallbackListener;
    }
}
