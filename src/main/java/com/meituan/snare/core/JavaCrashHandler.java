/*
 * Both static fields are shared by every instance and must be set before a crash arrives. Either
 * one may be null, in which case it is skipped.
 */
package com.meituan.snare.core;

/**
 * Default uncaught exception handler: passes the crash to exceptionCallback, then to the handler
 * that was installed before it.
 */
public final class JavaCrashHandler implements Thread.UncaughtExceptionHandler {

    public static ExceptionCallback exceptionCallback;

    public static Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            if (exceptionCallback != null) {
                exceptionCallback.onException(thread, ex);
            }
        } finally {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }
}
