/*
 * Single-method hook invoked with the crashing thread and its throwable.
 */
package com.meituan.snare.core;

public interface ExceptionCallback {
    void onException(Thread thread, Throwable ex);
}
