/*
 * Holds process-wide network settings in static fields that a single init call fills in. init
 * keeps the application context, opens a private SharedPreferences store named "nvnetwork" from
 * it, builds a DeviceInfo, and records the app id, reporter and user-id provider before raising
 * the initialized flag. The checked getters throw a RuntimeException until init has run. getUserId
 * and the plain flag and number getters skip that check and return their stored values or defaults
 * at any time. init is synchronized but no getter is, so reads take no lock.
 */
package com.dianping.nvnetwork;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.monitor.MonitorReporter;
import com.dianping.nvnetwork.fork.ForkHttpService;
import com.dianping.nvnetwork.util.DeviceInfo;

public final class NVGlobal {
    static String version = "4.0.0";
    /**
     * Stays "unknown" when init receives a null name, because init only overwrites it with a
     * non-null one.
     */
    static String appName = "unknown";
    static String osName = "unknown";
    static String deviceModel = "unknown";
    static String osVersion = "unknown";

    private static Context context;
    private static SharedPreferences preferences;
    private static MonitorReporter monitor;
    private static DeviceInfo deviceInfo;

    /**
     * Only ever set to true in this class; each checked getter tests it before returning its
     * field.
     */
    private static boolean initialized = false;

    /**
     * 是否处于Debug模式
     */
    private static boolean debugMode = false;

    private static int appId;

    private static String channel;

    private static int processType = -1;

    private static boolean verbose = false;

    static boolean strictMode = false;

    private static int networkType = -1;

    private static int retryCount = 0;

    private static int maxConnections = 0;

    private static int idleTimeout = 0;

    // default timeout is 10 seconds
    private static int defaultTimeout = 10000;

    private static UserIdProvider userIdProvider;

    /**
     * Sets the process-wide values; the checked getters work from here on.
     */
    public static synchronized void init(Context ctx, int id, String name, MonitorReporter reporter,
                                         UserIdProvider provider) {
        // Stores the application context rather than ctx itself; a null ctx throws
        // NullPointerException here, before any field has changed.
        context = ctx.getApplicationContext();
        // Must follow the context assignment, since both the preferences store and the DeviceInfo
        // below are built from that stored context.
        preferences = context.getSharedPreferences("nvnetwork", Context.MODE_PRIVATE);
        deviceInfo = new DeviceInfo(context);
        appId = id;
        // With a null name, a second init keeps whatever name an earlier call set.
        if (name != null) {
            appName = name;
        }
        monitor = reporter;
        userIdProvider = provider;
        // Raised only after every other field is assigned, so the checked getters pass only once
        // the whole setup has completed.
        initialized = true;
    }

    /**
     * @return {@link #appId}
     */
    public static int getAppId() {
        if (!initialized) {
            throw new RuntimeException("you must call NVGlobal.init() first.");
        }
        return appId;
    }

    /**
     * @return {@link #context}
     */
    public static Context getContext() {
        if (!initialized) {
            throw new RuntimeException("you must call NVGlobal.init() first.");
        }
        return context;
    }

    /**
     * @return {@link #preferences}
     */
    public static SharedPreferences getPreferences() {
        if (!initialized) {
            throw new RuntimeException("you must call NVGlobal.init() first.");
        }
        return preferences;
    }

    /**
     * @return {@link #monitor}
     */
    public static MonitorReporter getMonitor() {
        if (!initialized) {
            throw new RuntimeException("you must call NVGlobal.init() first.");
        }
        return monitor;
    }

    /**
     * @return {@link #deviceInfo}
     */
    public static DeviceInfo getDeviceInfo() {
        if (!initialized) {
            throw new RuntimeException("you must call NVGlobal.init() first.");
        }
        return deviceInfo;
    }

    public static int getForkId() {
        if (!initialized) {
            throw new RuntimeException("you must call NVGlobal.init() first.");
        }
        // The returned instance is discarded; the call runs with the stored context before the
        // tunnel type is read through a static method.
        ForkHttpService.getInstance(context);
        return ForkHttpService.getTunnelType();
    }

    public static String getAppName() {
        if (!initialized) {
            throw new RuntimeException("you must call NVGlobal.init() first.");
        }
        return appName;
    }

    public static String getUserId() {
        // Returns an empty string, not null, when init was given no provider or has not run, since
        // this getter skips the initialized check.
        return userIdProvider != null ? userIdProvider.provideUserId() : "";
    }

    /**
     * Given to init and asked again on every getUserId call, so a changed user id is seen without
     * calling init again.
     */
    public interface UserIdProvider {
        String provideUserId();
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static int getNetworkType() {
        return networkType;
    }

    public static String getChannel() {
        return channel;
    }

    public static int getProcessType() {
        return processType;
    }

    public static int getDefaultTimeout() {
        return defaultTimeout;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
