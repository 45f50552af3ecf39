/*
 * Single-method source of the ExtraInfo attached to a crash report.
 */
package com.meituan.snare;

public interface ExtraProvider {
    ExtraInfo getExtraInfo();
}
