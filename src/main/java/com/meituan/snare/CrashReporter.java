/*
 * Single-method sink through which each CrashReport is handed on.
 */
package com.meituan.snare;

public interface CrashReporter {
    void report(CrashReport crashReport);
}
