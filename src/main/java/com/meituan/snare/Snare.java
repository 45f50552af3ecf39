/*
 * Static crash hub: the first registration installs a Java uncaught-exception handler and a JNI
 * exception catcher, and every later crash is fanned out to all registered configs. For each crash
 * notifyHandlers renders the stack trace once, bumps a persisted per-type counter, then asks each
 * config's strategy whether to report and, if so, builds a CrashReport sharing one random crash
 * id. The registration list is guarded by lock and copied before dispatch, while installation and
 * dispatch are serialized on the class monitor.
 */
package com.meituan.snare;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meituan.snare.core.ExceptionCallback;
import com.meituan.snare.core.JNIExceptionCatcher;
import com.meituan.snare.core.JavaCrashHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.UUID;

public final class Snare {

    //Crash 被多个Handler 处理
    private static ArrayList<CrashHandlerConfig> handlers = new ArrayList<>();
    private static final Object lock = new Object();
    private static boolean initialized = false;
    /**
     * Taken from the first registered config and used for the shared snareStatus counters.
     */
    private static Context appContext;

    public static void register2(CrashHandlerConfig handler) {
        //第一次被调用完成安装
        installHandlers();
        synchronized (lock) {
            handlers.add(handler);
            if (appContext == null) {
                appContext = handler.context.getApplicationContext();
            }
        }
    }

    /**
     * 如果不用了就调用这个
     */
    public static void unregister(CrashHandlerConfig handler) {
        synchronized (lock) {
            handlers.remove(handler);
        }
    }

    private static synchronized void installHandlers() {
        if (!initialized) {
            initialized = true;
            // Catch Java exceptions
            JavaCrashHandler self = new JavaCrashHandler();
            ExceptionCallback javaExceptionCallback = new ExceptionCallback() {
                @Override
                public void onException(Thread thread, Throwable ex) {
                    notifyHandlers(1, thread, ex);
                }
            };
            // Fields already set on JavaCrashHandler are left alone, so the previous default
            // handler is captured and replaced only once.
            if (JavaCrashHandler.exceptionCallback == null) {
                JavaCrashHandler.exceptionCallback = javaExceptionCallback;
                Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                if (JavaCrashHandler.defaultHandler == null) {
                    JavaCrashHandler.defaultHandler = previousHandler;
                    Thread.setDefaultUncaughtExceptionHandler(self);
                }
            }
            // Catch JNI exceptions
            JNIExceptionCatcher catcher = new JNIExceptionCatcher();
            catcher.register(new ExceptionCallback() {
                @Override
                public void onException(Thread thread, Throwable ex) {
                    notifyHandlers(2, thread, ex);
                }
            });
        }
    }


    private static synchronized void notifyHandlers(int type, Thread crashedThread, Throwable cause) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        cause.printStackTrace(printWriter);


        //拷贝列表的服务入口
        ArrayList<CrashHandlerConfig> allHandlers;
        synchronized (lock) {
            // Copying under lock lets register2 and unregister run during dispatch without
            // disturbing this loop.
            allHandlers = (ArrayList<CrashHandlerConfig>) handlers.clone();
        }

        SharedPreferences sharedPreferences = appContext.getSharedPreferences("snareStatus", Context.MODE_PRIVATE);
        String countKey = getCountKey(type);
        // Only types 1 and 2 have a counter key, so other types are not counted; counting happens
        // before any strategy decides.
        if (!TextUtils.isEmpty(countKey)) {
            int count = sharedPreferences.getInt(countKey, 0);
            count++;
            sharedPreferences.edit().putInt(countKey, count).commit();
        }
        //处理逻辑
        String crashId = UUID.randomUUID().toString();
        for (CrashHandlerConfig handler : allHandlers) {
            ReportStrategy2 strategy = handler.strategy;
            if (strategy == null || strategy.shouldReport(type, crashedThread, cause, handler)) {
                //记录这次crash的所有Handler
                if (strategy instanceof ReportLimitStrategy) {
                    // ReportLimitStrategy's shouldReport has just set stateLog on this thread in
                    // its finally block, so the text here is not null.
                    StringBuilder log = new StringBuilder(handler.stateLog.get());
                    log.append("allHandler:");
                    for (int i = 0; i < allHandlers.size(); i++) {
                        log.append(allHandlers.get(i).handlerName + "[" + allHandlers.get(i) + "]");
                        if (i < allHandlers.size() - 1) {
                            log.append(",");
                        }
                    }
                    log.append(";");
                    handler.stateLog.set(log.toString());
                }
                String stackTrace = stringWriter.toString();

                CrashReporter reporter = handler.reporter;
                if (reporter != null) {
                    ExtraProvider extraProvider = handler.extraProvider;
                    ExtraInfo extraInfo = null;
                    if (extraProvider != null) {
                        extraInfo = extraProvider.getExtraInfo();
                    }
                    // The state log passed is whatever this thread holds, null if no strategy has
                    // set it.
                    CrashReport crashReport = new CrashReport(type, stackTrace, crashId, extraInfo, handler.stateLog.get());
                    reporter.report(crashReport);
                }
            }
        }
    }

    /**
     * Reads only the Java exception counter; the JNI count is stored but not returned here.
     */
    public static int getExceptionCount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("snareStatus", Context.MODE_PRIVATE);
        String countKey = getCountKey(1);
        int count = 0;
        if (!TextUtils.isEmpty(countKey)) {
            count = sharedPreferences.getInt(countKey, 0);
        }
        return count;
    }

    private static String getCountKey(int type) {
        String reportKey = null;
        if (type == 1) {
            reportKey = "java_exception_count";
        } else if (type == 2) {
            reportKey = "jni_exception_count";
        }
        return reportKey;
    }

}
