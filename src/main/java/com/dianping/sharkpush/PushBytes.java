/*
 * Static helpers for push frames: request ids, decoding big-endian numbers, and the check value
 * for a token.
 */
package com.dianping.sharkpush;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * Byte helpers of the push frames; numbers are big endian.
 */
final class PushBytes {
    private static final AtomicInteger ids = new AtomicInteger(1);

    static int nextId() {
        // The mask keeps ids non-negative after the counter wraps. After 2147483647 the counter
        // returns Integer.MIN_VALUE, which masks to 0.
        return ids.getAndIncrement() & 0x7fffffff;
    }

    static char bytesToChar(byte[] b) {
        // Reads only b[0] and b[1], so b needs at least two bytes; & 0xff stops sign extension.
        return (char) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
    }

    static long bytesToLong(byte[] b) {
        // Needs at least 8 bytes, and the first one ends up highest.
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (b[i] & 0xff);
        }
        return v;
    }

    /**
     * The check value a push frame carries for the token it was sent to: the low 16 bits of the
     * token's CRC32.
     */
    static char checksum(String token) {
        CRC32 crc = new CRC32();
        // A null token hashes no bytes, so it gets the check value of empty input.
        if (token != null) {
            crc.update(token.getBytes());
        }
        return (char) (crc.getValue() & 0xffff);
    }
}
