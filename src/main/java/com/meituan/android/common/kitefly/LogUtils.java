/*
 * Builds two kinds of Log records about the library itself. One holds a caught throwable's stack
 * trace as its text. The other is a sample recording whether an upload succeeded, how many bytes
 * it sent and a created time.
 */
package com.meituan.android.common.kitefly;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * 日志统计
 */
class LogUtils {

    /**
     * 捕获本地异常的信息
     *
     * @param t 捕获的异常
     */
    static Log reportLocalCrash(Throwable t) {
        Log log = null;
        // A null throwable, or any failure while building, yields null; that failure is printed
        // only in debug mode.
        if (t != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                Log.Builder logBuilder = new Log.Builder(sw.toString());
                logBuilder.tag("catchexception");
                logBuilder.status(1);
                logBuilder.ts(System.currentTimeMillis());
                Map<String, Object> p = new HashMap<String, Object>();
                p.put("c_activity_name", "kitefly crash");
                p.put("crashVersion", KiteFly.VERSION);
                logBuilder.optional(p);
                log = logBuilder.build();
            } catch (Throwable tt) {
                if (KiteFly.isDebug) {
                    tt.printStackTrace();
                }
            }
        }
        return log;
    }

    /**
     * 根据上报结果生成计算丢失率的样本
     *
     * @param result true 请求成功 false 失败
     */
    static Log reportLocalRatio(boolean result, long traffic, long createdTime) {
        // The body is empty; the outcome travels in the optional map, with the result stored as 1
        // for success or 0 for failure.
        Log.Builder logBuilder = new Log.Builder("");
        logBuilder.tag("KiteflyRatio");
        logBuilder.status(1);
        logBuilder.reportChannel("fe_config_report");
        logBuilder.ts(System.currentTimeMillis());
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("report_result", result ? 1 : 0);
        p.put("report_traffic", traffic);
        p.put("report_createdTime", createdTime);
        logBuilder.optional(p);
        return logBuilder.build();
    }
}
