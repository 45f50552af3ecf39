/*
 * Immutable value passed to a CrashReporter. Every field is final and assigned once in the
 * constructor, which accepts nulls without checking them.
 */
package com.meituan.snare;

/**
 * One crash as handed to a CrashReporter. Type 1 is Java, 2 is JNI.
 */
public final class CrashReport {
    public final int type;
    public final String stackTrace;
    public final String crashId;
    public final ExtraInfo extraInfo;
    public final String stateLog;

    public CrashReport(int type, String stackTrace, String crashId, ExtraInfo extraInfo, String stateLog) {
        this.type = type;
        this.stackTrace = stackTrace;
        this.crashId = crashId;
        this.extraInfo = extraInfo;
        this.stateLog = stateLog;
    }
}
