/*
 * Rate limit that lets each crash type through a fixed number of times within one day window
 * shared by all types, persisting the counts and the window start in SharedPreferences named after
 * the handler.
 */
package com.meituan.snare;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ReportLimitStrategy implements ReportStrategy2 {
    /**
     * 根据report key 和 report 上报的次数 控制crash上报频率。1天内，最多上报五次。
     */
    @Override
    public synchronized boolean shouldReport(int crashType, Thread crashedThread, Throwable e, CrashHandlerConfig config) {
        // Stays false for any crashType other than 1, 2 or 3, so such crashes are not reported by
        // this strategy.
        boolean toReport = false;
        //log记录
        StringBuilder log = new StringBuilder();
        try {
            log.append("type:" + crashType + ";");
            String name = "snareStrategy_" + config.handlerName;
            SharedPreferences sharedPreferences = config.context.getSharedPreferences(name, Context.MODE_PRIVATE);
            String reportKey = null;
            if (crashType == 1) {
                reportKey = "java_crash_report_count";
            } else if (crashType == 2) {
                reportKey = "jni_crash_report_count";
            } else if (crashType == 3) {
                reportKey = "anr_crash_report_count";
            }
            if (!TextUtils.isEmpty(reportKey)) {
                long now = System.currentTimeMillis();
                long baseReportTime = sharedPreferences.getLong("baseCrashReportTime", 0);
                long durationFromBase = now - baseReportTime;
                int reportCount = sharedPreferences.getInt(reportKey, 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                log.append("time:" + durationFromBase + ";");
                log.append("count:" + reportCount + ";");
                log.append("handler:" + config.handlerName + "[" + config + "]" + ";");
                // 86,400,000 ms is one day; a duration of zero or less, such as after the clock
                // moves back, is handled like an expired window.
                if (durationFromBase > 0 && durationFromBase < 24 * 60 * 60 * 1000) {
                    if (reportCount < 5) {

                        // Example: with count 4 the crash is reported and stored as 5; the next
                        // one in the window finds 5 and is refused. A failed commit also blocks
                        // the report.
                        editor.putInt(reportKey, ++reportCount);
                        toReport = editor.commit();
                    } else {
                        toReport = false;
                    }
                    //超过一天
                } else {
                    // The window start is shared, so its reset zeroes all three type counters and
                    // counts this crash as the first of its type; the very first call lands here
                    // because the stored start defaults to 0.
                    editor.putLong("baseCrashReportTime", now);
                    editor.putInt("java_crash_report_count", 0);
                    editor.putInt("jni_crash_report_count", 0);
                    editor.putInt("anr_crash_report_count", 0);
                    editor.putInt(reportKey, 1);
                    toReport = editor.commit();
                }
            }
            return toReport;
        } finally {
            //添加本次crash的异常记录，状态记录
            config.stateLog.set(log.toString());
        }
    }
}
