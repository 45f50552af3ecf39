/*
 * A mutable record filled by Log.Builder, which also stamps the building thread. KiteFly then sets
 * the status, and LogCacher and LogConvertor read the package-private fields directly.
 */
package com.meituan.android.common.kitefly;

import android.os.Looper;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * One log entry. Serializable, since local logs are written to the day files as objects.
 */
public class Log implements Serializable {

    /**
     * A fixed id lets Java serialization read back day files across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 1: reported (cached until sent); 2: kept locally and not counted in the loss ratio.
     */
    int status;
    /**
     * The tag, sent as "type".
     */
    String tag;
    /**
     * The message text; the no-argument Builder leaves it empty, not null.
     */
    String log;
    /**
     * Epoch milliseconds; 0 or less counts as unset, and writers put in the current time.
     */
    long ts;
    /**
     * Null or empty sends the log under the default category, fe_perf_report.
     */
    String reportChannel;
    /**
     * The optional map as JSON text, so the entry stays serializable whatever the map holds.
     */
    String optional;
    long threadId;
    String threadName;
    boolean isMainThread;

    public String getTag() {
        return tag;
    }

    public static class Builder {
        /**
         * Every setter changes this one instance and build returns it, so setting or building
         * again alters a Log already handed out.
         */
        private final Log mLog = new Log();

        public Builder() {
            this("");
        }

        public Builder(String log) {
            mLog.log = log;
        }

        public Builder tag(String tag) {
            mLog.tag = tag;
            return this;
        }

        public Builder type(String type) {
            return tag(type);
        }

        public Builder log(String log) {
            mLog.log = log;
            return this;
        }

        public Builder status(int status) {
            mLog.status = status;
            return this;
        }

        public Builder ts(long ts) {
            mLog.ts = ts;
            return this;
        }

        public Builder optional(Map<String, Object> optional) {
            // Turned into text at once, so later changes to the caller's map are not seen.
            mLog.optional = optional == null ? null : new JSONObject(optional).toString();
            return this;
        }

        public Builder reportChannel(String channel) {
            mLog.reportChannel = channel;
            return this;
        }

        public Log build() {
            Thread current = Thread.currentThread();
            mLog.threadId = current.getId();
            mLog.threadName = current.getName();
            // Compares loopers, so any thread without a looper counts as not main.
            mLog.isMainThread = Looper.myLooper() == Looper.getMainLooper();
            return mLog;
        }
    }
}
