/*
 * Stand-in for MTGuard's native emulator detection (libmtguard, not to be had): detects nothing.
 */
package com.meituan.android.common.emulatordetection;

public class EmulatorDetectionProcessor {
    public static void startDetection() {
    }
}
