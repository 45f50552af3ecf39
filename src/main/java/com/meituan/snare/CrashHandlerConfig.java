/*
 * Settings for one crash handler, created only through the nested Builder, whose build requires a
 * reporter and requires a name when the strategy is a ReportLimitStrategy. The fields are
 * package-private and read directly by Snare and ReportLimitStrategy while a crash is dispatched.
 */
package com.meituan.snare;

import android.content.Context;
import android.text.TextUtils;

/**
 * 包含Handler上报策略和上报接口等
 */
public final class CrashHandlerConfig {
    /**
     * Suffix of the SharedPreferences file ReportLimitStrategy keeps its counters in, so configs
     * with the same name share one limit.
     */
    String handlerName;
    ExtraProvider extraProvider;
    ReportStrategy2 strategy;
    CrashReporter reporter;
    /**
     * 必须是application context
     */
    Context context;
    /**
     * crash事件处理过程中 辅助决策日志记录
     */
    ThreadLocal<String> stateLog = new ThreadLocal<>();

    private CrashHandlerConfig(Context context,
                               String handlerName,
                               ReportStrategy2 strategy,
                               ExtraProvider extraProvider,
                               CrashReporter reporter) {
        this.handlerName = handlerName;
        this.strategy = strategy;
        this.extraProvider = extraProvider;
        this.reporter = reporter;
        this.context = context;

    }

    public static final class Builder {
        private ReportStrategy2 strategy;
        private ExtraProvider extraProvider;
        private CrashReporter reporter;
        private String name;
        private Context context;

        /**
         * context会转换为Application级的Context
         */
        public Builder(Context context, CrashReporter reporter) {
            this.context = context.getApplicationContext();
            this.reporter = reporter;
        }

        /**
         * 非必须，不指定strategy时上报所有Crash
         */
        public final Builder setStrategy(ReportStrategy2 strategy) {
            this.strategy = strategy;
            return this;
        }

        /**
         * @param name 一个独立的Handler name 会有一套独立的数据去记录上报策略和行为
         */
        public final Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Optional; its ExtraInfo is attached to every report of this config.
         */
        public final Builder setExtraProvider(ExtraProvider extraProvider) {
            this.extraProvider = extraProvider;
            return this;
        }

        public final CrashHandlerConfig build() {
            // A missing reporter fails here rather than at crash time.
            if (reporter == null) {
                throw new RuntimeException("need set reporter!!!");
            }
            // ReportLimitStrategy names its preferences file after the handler name, so an empty
            // name is rejected for it; null or other strategies accept any name.
            if (strategy instanceof ReportLimitStrategy) {
                if (TextUtils.isEmpty(name)) {
                    throw new RuntimeException("DefaultStrategy need set name!!!");
                }
            }
            return new CrashHandlerConfig(context, name, strategy, extraProvider, reporter);
        }
    }
}
