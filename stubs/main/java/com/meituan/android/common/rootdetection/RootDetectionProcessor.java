/*
 * Stand-in for MTGuard's native root detection (libmtguard, not to be had): detects nothing.
 */
package com.meituan.android.common.rootdetection;

public class RootDetectionProcessor {
    public static void startDetection() {
    }
}
