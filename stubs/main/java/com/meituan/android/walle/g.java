/*
 * Stand-in for Walle's payload writer (Meituan's channel library, not served by any registry):
 * replaces the trailer d reads with the entries the handler gives.
 */
package com.meituan.android.walle;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Map;

public final class g {

    private g() {
    }

    public static void a(File apk, g$1 handler) throws java.io.IOException {
        long[] start = new long[1];
        Map<Integer, ByteBuffer> entries = d.read(apk, start);
        entries.putAll(handler.a());
        RandomAccessFile file = new RandomAccessFile(apk, "rw");
        try {
            file.setLength(start[0]);
            file.seek(start[0]);
            // written so that d reads them back from the end: [bytes][id][length] each
            for (Map.Entry<Integer, ByteBuffer> entry : entries.entrySet()) {
                ByteBuffer value = entry.getValue().duplicate();
                byte[] bytes = new byte[value.remaining()];
                value.get(bytes);
                file.write(bytes);
                file.writeInt(entry.getKey());
                file.writeInt(bytes.length);
            }
            file.writeInt(entries.size());
            file.write(d.MAGIC);
        } finally {
            file.close();
        }
    }
}
