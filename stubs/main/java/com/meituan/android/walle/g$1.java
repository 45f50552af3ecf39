/*
 * Stand-in for the signing-block handler Walle's payload writer builds (Meituan's channel
 * library, not served by any registry): it carries the id-to-value entries to write.
 */
package com.meituan.android.walle;

import java.nio.ByteBuffer;
import java.util.Map;

public class g$1 {

    private final Map<Integer, ByteBuffer> entries;

    public g$1(Map<Integer, ByteBuffer> entries) {
        this.entries = entries;
    }

    Map<Integer, ByteBuffer> a() {
        return entries;
    }
}
