/*
 * Stand-in for the desugar runtime's ThrowableExtension (not served by any registry):
 * on this JVM a Throwable prints its own stack trace, suppressed exceptions included.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
