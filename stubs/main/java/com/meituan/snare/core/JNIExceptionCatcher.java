/*
 * Stand-in for Snare's native JNI crash catcher (libsnare, native code that can't be had):
 * the library load fails on this JVM, so register installs nothing.
 */
package com.meituan.snare.core;

public final class JNIExceptionCatcher {

    private static boolean loaded;

    static {
        try {
            System.loadLibrary("snare");
            loaded = true;
        } catch (Throwable e) {
            loaded = false;
        }
    }

    public void register(ExceptionCallback callback) {
        if (loaded) {
            nativeRegister(callback);
        }
    }

    private static native void nativeRegister(ExceptionCallback callback);
}
