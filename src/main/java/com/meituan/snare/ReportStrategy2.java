/*
 * Single-method predicate consulted with the crash type, thread, throwable and config.
 */
package com.meituan.snare;

/**
 * Decides whether a crash of the given type is passed to a config's reporter.
 */
public interface ReportStrategy2 {
    boolean shouldReport(int crashType, Thread crashedThread, Throwable e, CrashHandlerConfig config);
}
