/*
 * Static front end for log reporting, with two kinds of instance. The singleton made by init owns
 * the processor chain and a realtime thread. log, logRT and logLocal build a Log stamped with the
 * calling thread, set its status and hand it on, and they do nothing before init or for a null
 * log. A KiteFly made by Builder has only an uploader and is used through report to send
 * caller-kept batches directly, without the throttler or cache.
 */
package com.meituan.android.common.kitefly;

import android.content.Context;
import android.text.TextUtils;

import com.meituan.android.common.kitefly.utils.CommonUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Log reporting. init builds the chain: logs go through the Throttler to LogCacheProcessor, which
 * sends status-1 logs (cached off Wi-Fi) and passes the others on to the day files.
 */
public class KiteFly {

    static final String VERSION = "0.1.8";

    public static boolean isDebug = false;
    static boolean isMock = false;

    private static volatile KiteFly sInstance;
    /**
     * Stays null until setDefaultToken runs, and obtainToken then returns null when the manifest
     * has no token.
     */
    private static String sDefaultToken;

    private final LogProcessor mProcessor;
    private final Throttler mThrottler;
    private final PickupCacher mPickupCacher;
    /**
     * Runs logRT sends off the caller's thread.
     */
    private final OperateThread mRealtime;

    /**
     * Order matters: the processor exists before the throttler, pickup cacher and realtime thread
     * that feed it, and prepareHandler runs after start because it needs the thread's looper.
     */
    private KiteFly(Context context) {
        LogCacher cacher = new LogCacher(context);
        LogUploader uploader = new LogUploader(context, null);
        mProcessor = new LogCacheProcessor(context, cacher, uploader);
        mThrottler = new Throttler(context, mProcessor);
        mPickupCacher = new PickupCacher(context, mProcessor);
        mRealtime = new OperateThread("kitefly_rt", mProcessor);
        mRealtime.start();
        mRealtime.prepareHandler();
    }

    public static void init(Context context) {
        // The unlocked check skips the lock once the instance is built, and the locked check lets
        // only one of two racing callers build the chain.
        if (sInstance == null && context != null) {
            synchronized (KiteFly.class) {
                if (sInstance == null) {
                    Context app = context.getApplicationContext();
                    sInstance = new KiteFly(app == null ? context : app);
                }
            }
        }
    }

    /**
     * The token used when the manifest has no kitefly_token meta-data.
     */
    public static void setDefaultToken(String appId, String signature) {
        sDefaultToken = appId;
    }

    static String obtainToken(Context context) {
        String token = CommonUtils.obtainToken(context);
        // The manifest token wins; an empty one falls back to sDefaultToken.
        return TextUtils.isEmpty(token) ? sDefaultToken : token;
    }

    /**
     * Applies the "pickup" part of the remote config.
     */
    public static void deploy(String config) {
        KiteFly self = sInstance;
        if (self != null) {
            self.mPickupCacher.deploy(config);
        }
    }

    public static void log(Throwable t) {
        log(t, null);
    }

    public static void log(Throwable t, CrashInfo crashInfo) {
        if (t == null) {
            return;
        }
        // The full stack trace, causes included, becomes the log text under the tag
        // "catchexception".
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        Map<String, Object> p = new HashMap<String, Object>();
        if (crashInfo != null) {
            p.put("c_activity_name", crashInfo.activityName);
            p.put("crashVersion", crashInfo.crashVersion);
        }
        log("catchexception", sw.toString(), p);
    }

    public static void log(String tag, String log) {
        log(tag, log, null);
    }

    public static void log(String tag, String log, Map<String, Object> optional) {
        log(build(tag, log, optional));
    }

    public static void logRT(String tag, String log) {
        logRT(tag, log, null);
    }

    public static void logRT(String tag, String log, Map<String, Object> optional) {
        logRT(build(tag, log, optional));
    }

    public static void logLocal(String tag, String log) {
        logLocal(tag, log, null);
    }

    public static void logLocal(String tag, String log, Map<String, Object> optional) {
        logLocal(build(tag, log, optional));
    }

    /**
     * Queued through the throttler; sent at once on Wi-Fi, else cached until the next flush.
     */
    public static void log(Log log) {
        KiteFly self = sInstance;
        if (self != null && log != null) {
            // Overwrites whatever status the Log held, so a value set through Builder.status never
            // survives log, logRT or logLocal.
            log.status = 1;
            self.mThrottler.reportThrottle(log);
        }
    }

    /**
     * Sent at once whatever the network; cached if that fails.
     */
    public static void logRT(final Log log) {
        final KiteFly self = sInstance;
        if (self != null && log != null) {
            log.status = 1;
            // The send runs on the kitefly_rt thread, and a throw there goes to the processor's
            // reportSelf rather than to the caller.
            self.mRealtime.postTask(new Runnable() {
                @Override
                public void run() {
                    LostRatioStatistics.happenLogic(self.mProcessor.mContext);
                    self.mProcessor.reportQuickly(log);
                }
            });
        }
    }

    /**
     * Written to today's local file only.
     */
    public static void logLocal(Log log) {
        KiteFly self = sInstance;
        if (self != null && log != null) {
            // Takes the same throttled path as log; only the status tells the two apart
            // downstream.
            log.status = 2;
            self.mThrottler.reportThrottle(log);
        }
    }

    private static Log build(String tag, String log, Map<String, Object> optional) {
        // Stamps the current time and the calling thread, since build reads Thread.currentThread,
        // and turns the optional map into JSON text.
        return new Log.Builder(log).tag(tag).ts(System.currentTimeMillis()).optional(optional).build();
    }

    public interface ReportCallback {
        void done(boolean ok);
    }

    /**
     * Used only by Builder-made instances; the init-made singleton leaves these null, and a
     * Builder-made one leaves the chain fields null.
     */
    private Context mContext;
    private EnvTracker mEnvTracker;
    private ReportStrategy mReportStrategy;
    private LogUploader mUploader;

    private KiteFly(Builder builder) {
        mContext = builder.mContext;
        mEnvTracker = builder.mEnvTracker;
        mReportStrategy = builder.mReportStrategy;
        mUploader = new LogUploader(mContext, null);
        mProcessor = null;
        mThrottler = null;
        mPickupCacher = null;
        mRealtime = null;
    }

    /**
     * Sends the logs as one batch on the calling thread, when the strategy agrees, and tells the
     * callback whether the server took it.
     */
    public void report(List<Log> logs, ReportCallback callback) {
        boolean ok = false;
        try {
            // A null or empty list, a missing tracker or a strategy refusal skips the upload; e.g.
            // needToReport("x", 3) returning false ends in done(false).
            int count = logs == null ? 0 : logs.size();
            String type = mEnvTracker == null ? null : mEnvTracker.obtainType();
            if (count > 0 && mEnvTracker != null
                    && (mReportStrategy == null || mReportStrategy.needToReport(type, count))) {
                UploaderResult result = mUploader.triggerNetOpt(
                        LogConvertor.populateLogs(mContext, logs, mEnvTracker));
                ok = result != null && result.isResult;
            }
        } catch (Throwable t) {
            ok = false;
        }
        if (callback != null) {
            callback.done(ok);
        }
    }

    /**
     * A one-off reporter for batches kept by another SDK.
     */
    public static class Builder {
        private final Context mContext;
        private EnvTracker mEnvTracker;
        private ReportStrategy mReportStrategy;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder envTracker(EnvTracker tracker) {
            mEnvTracker = tracker;
            return this;
        }

        public Builder reportStrategy(ReportStrategy strategy) {
            mReportStrategy = strategy;
            return this;
        }

        public KiteFly build() {
            return new KiteFly(this);
        }
    }
}
