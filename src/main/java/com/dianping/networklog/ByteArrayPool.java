/*
 * Keeps returned byte arrays for reuse within a total byte budget. Each pooled array sits in two
 * lists: one in return order, used to evict the oldest first, and one sorted by length, used to
 * find the smallest array of at least 1024 bytes. currentSize tracks the sum of pooled lengths,
 * and every public method synchronizes on the pool.
 */
package com.dianping.networklog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public final class ByteArrayPool {
    /**
     * Orders arrays by ascending length; the subtraction cannot overflow because lengths are never
     * negative.
     */
    protected static final Comparator<byte[]> SIZE_COMPARATOR = new Comparator<byte[]>() {
        @Override
        public final int compare(byte[] first, byte[] second) {
            return first.length - second.length;
        }
    };
    /**
     * Sum of the lengths of the arrays held in both lists; after each returnBuf it is at most
     * sizeLimit.
     */
    private int currentSize = 0;
    private List<byte[]> lruList = new LinkedList();
    private List<byte[]> sizeSortedList = new ArrayList(64);
    private final int sizeLimit;

    public ByteArrayPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    /**
     * Scans from the smallest array and skips those under 1024 bytes, so the first hit is the
     * smallest one that fits and may be longer than 1024. lruList.remove matches by identity,
     * since arrays do not override equals.
     */
    public final synchronized byte[] getBuf() {
        byte[] buf;
        int i = 0;
        while (i < this.sizeSortedList.size()) {
            buf = this.sizeSortedList.get(i);
            if (buf.length < 1024) {
                i++;
            } else {
                this.currentSize -= buf.length;
                this.sizeSortedList.remove(i);
                this.lruList.remove(buf);
                return buf;
            }
        }
        // When no pooled array reaches 1024 bytes, a fresh 1024-byte one is allocated.
        buf = new byte[1024];
        return buf;
    }

    public final synchronized void returnBuf(byte[] buf) {
        if (buf != null) {
            // Arrays longer than the whole budget are dropped, not pooled.
            if (buf.length <= this.sizeLimit) {
                this.lruList.add(buf);
                int pos = Collections.binarySearch(this.sizeSortedList, buf, SIZE_COMPARATOR);
                if (pos < 0) {
                    // A negative search result encodes the insertion point: -3 means insert at
                    // index 2.
                    pos = (-pos) - 1;
                }
                this.sizeSortedList.add(pos, buf);
                this.currentSize = buf.length + this.currentSize;
                this.trim();
            }
        }
    }

    private synchronized void trim() {
        // Evicts in return order: with a limit of 5000 holding 2048 and 2048, returning 1024 gives
        // 5120, so the older 2048 goes and 3072 remains.
        while (this.currentSize > this.sizeLimit) {
            byte[] buf = this.lruList.remove(0);
            this.sizeSortedList.remove(buf);
            this.currentSize -= buf.length;
        }
    }
}
