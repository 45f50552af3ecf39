/*
 * Stores the application context and routes log calls to registered appenders. init must run
 * first: before it the appender list is empty, so logError records nothing, and getAppContext
 * returns null. dispatchLog names each entry after the calling class plus an optional context
 * suffix. For Throwable classes it writes to the file appender directly, so the JSON records that
 * flag.
 */
package com.dianping.codelog;

import android.content.Context;
import android.text.TextUtils;

import com.dianping.codelog.Appender.FileAppender;
import com.dianping.codelog.Appender.LogAppender;
import com.dianping.codelog.Appender.PostLogFailCallback;
import com.dianping.codelog.Utils.LogUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CodeLog {
    private static final String TAG;
    private static Context appContext;
    private static CodeLogHandler appender = null;
    /**
     * Filled only by init, which adds one FileAppender.
     */
    private static ArrayList<LogAppender> appenders = new ArrayList();
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    static {
        TAG = CodeLog.class.getSimpleName();
    }

    /**
     * Keeps the context and registers the file appender; later calls do nothing.
     */
    public static void init(Context context) {
        // compareAndSet lets only the first call, across all threads, do the setup.
        if (initialized.compareAndSet(false, true)) {
            // Must be set before the FileAppender is created, because that class reads it to place
            // its log directory.
            appContext = context.getApplicationContext();
            appender = new CodeLogHandler();
            appenders.add(new FileAppender());
        }
    }

    public static CodeLogHandler getAppender() {
        return appender;
    }

    public static void logError(Class cls, String message) {
        if (cls == null) {
            // A null class is rejected before anything is logged.
            throw new NullPointerException("clazz can not null...");
        }
        dispatchLog("error", cls, message);
    }

    private static void dispatchLog(String level, Class cls, String message) {
        if (appenders != null && !appenders.isEmpty()) {
            // True when cls is Throwable or a subclass; only then does a FileAppender take the
            // branch below, which passes this flag into the JSON.
            boolean isThrowable = Throwable.class.isAssignableFrom(cls);
            String suffix = LogUtils.getContextSuffix();
            for (int i = 0; i < appenders.size(); i++) {
                String name;
                if (isThrowable && (appenders.get(i) instanceof FileAppender)) {
                    final FileAppender fileAppender = (FileAppender) appenders.get(i);
                    if (TextUtils.isEmpty(suffix)) {
                        name = cls.getName();
                    } else {
                        // For example, class com.example.Foo with suffix abc gives
                        // com.example.Foo::abc; an empty suffix leaves the plain class name.
                        name = cls.getName() + "::" + suffix;
                    }
                    if (fileAppender != null) {
                        if ("normal".equalsIgnoreCase(level)) {
                            JSONObject logObject = LogUtils.buildLogJson(level, System.currentTimeMillis(), name, LogUtils.formatMessage(message), isThrowable);
                            String line = logObject == null ? "" : logObject.toString() + ",";
                            FileAppender.sendToNetworkLog(logObject);
                            fileAppender.writeLine(line);
                        } else if ("error".equalsIgnoreCase(level)) {
                            JSONObject logObject = LogUtils.buildLogJson(level, System.currentTimeMillis(), name, LogUtils.formatMessage(message), isThrowable);
                            String line = logObject == null ? "" : logObject.toString() + ",";
                            FileAppender.sendToNetworkLog(logObject);
                            fileAppender.writeLine(line);
                            // A failed upload is reported through PostLogFailCallback.
                            LogUtils.uploadLog("error".equalsIgnoreCase(level), logObject, new PostLogFailCallback(fileAppender));
                        }
                    }
                } else {
                    // Other appenders, and a FileAppender for non-Throwable classes, go through
                    // appendNormal or appendError; levels other than normal or error are ignored.
                    LogAppender logAppender = (LogAppender) appenders.get(i);
                    if (TextUtils.isEmpty(suffix)) {
                        name = cls.getName();
                    } else {
                        name = cls.getName() + "::" + suffix;
                    }
                    if (logAppender != null) {
                        if ("normal".equalsIgnoreCase(level)) {
                            logAppender.appendNormal(level, name, message);
                        } else if ("error".equalsIgnoreCase(level)) {
                            logAppender.appendError(level, name, message);
                        }
                    }
                }
            }
        }
    }

    public static Context getAppContext() {
        // Null until init has run.
        return appContext == null ? null : appContext.getApplicationContext();
    }
}
