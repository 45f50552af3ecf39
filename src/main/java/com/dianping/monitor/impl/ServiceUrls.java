package com.dianping.monitor.impl;

/**
 * Provides the report endpoint URLs.
 *
 * <p>When {@link #useAlternateHost} is {@code false} (default), URLs use the
 * primary host. Set to {@code true} to switch to the alternate host.
 */
public final class ServiceUrls {

    /**
     * Read on every URL call, so a change applies to the next URL built.
     */
    private static boolean useAlternateHost = false;

    static String crashLogUrl() {
        return useAlternateHost
                ? "https://reports-alt.example/broker-service//crashlog"
                : "https://reports.example/broker-service/crashlog";
    }

    /**
     * Query URLs end in "?" so callers append parameters directly, e.g. hijackApiUrl() + "v=2".
     */
    static String commandBatchUrl() {
        return useAlternateHost
                ? "https://reports-alt.example/broker-service//commandbatch?"
                : "https://reports.example/broker-service/commandbatch?";
    }

    static String speedApiUrl() {
        return useAlternateHost
                ? "https://reports-alt.example/broker-service//api/speed?"
                : "https://reports.example/broker-service/api/speed?";
    }

    static String hijackApiUrl() {
        return useAlternateHost
                ? "https://reports-alt.example/broker-service//api/hijack?"
                : "https://reports.example/broker-service/api/hijack?";
    }
}
