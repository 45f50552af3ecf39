/*
 * Hands out and takes back reusable byte buffers through a shared ByteArrayPool instance.
 */
package com.dianping.monitor.impl;

import com.dianping.networklog.ByteArrayPool;

/**
 * Copy buffers for MonitorUtils, kept in a {@link ByteArrayPool} of at most 5000 bytes.
 */
public final class BytePool {
    private final ByteArrayPool pool = new ByteArrayPool(5000);

    public byte[] acquire() {
        return pool.getBuf();
    }

    public void release(byte[] buf) {
        pool.returnBuf(buf);
    }
}
