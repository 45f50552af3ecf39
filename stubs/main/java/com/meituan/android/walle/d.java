/*
 * Stand-in for Walle's payload reader (Meituan's channel library, not served by any registry).
 * Instead of an APK v2 signing block it reads the trailer g writes: entries of [int id][int
 * length][bytes], then [int count] and the 8 bytes "WALLESTB". a(File) gives the JSON map stored
 * under id 0x71777777, or null.
 */
package com.meituan.android.walle;

import org.json.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class d {

    static final byte[] MAGIC = {'W', 'A', 'L', 'L', 'E', 'S', 'T', 'B'};

    private d() {
    }

    public static Map<String, String> a(File apk) {
        try {
            ByteBuffer value = read(apk).get(0x71777777);
            if (value == null) {
                return null;
            }
            JSONObject json = new JSONObject(new String(value.array(), "UTF-8"));
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The entries of the trailer, empty when there is none; trailerStart[0] gets its offset.
     */
    static Map<Integer, ByteBuffer> read(File apk, long... trailerStart) throws java.io.IOException {
        Map<Integer, ByteBuffer> entries = new LinkedHashMap<>();
        RandomAccessFile file = new RandomAccessFile(apk, "r");
        try {
            long length = file.length();
            long start = length;
            if (length >= 12) {
                byte[] magic = new byte[8];
                file.seek(length - 8);
                file.readFully(magic);
                if (java.util.Arrays.equals(magic, MAGIC)) {
                    file.seek(length - 12);
                    int count = file.readInt();
                    long end = length - 12;
                    long[] offsets = new long[count];
                    // entries are read backwards from the count: each ends with its id and length
                    long pos = end;
                    for (int i = 0; i < count; i++) {
                        file.seek(pos - 8);
                        int id = file.readInt();
                        int len = file.readInt();
                        byte[] bytes = new byte[len];
                        file.seek(pos - 8 - len);
                        file.readFully(bytes);
                        entries.put(id, ByteBuffer.wrap(bytes));
                        pos = pos - 8 - len;
                        offsets[i] = pos;
                    }
                    start = pos;
                }
            }
            if (trailerStart.length > 0) {
                trailerStart[0] = start;
            }
            return entries;
        } finally {
            file.close();
        }
    }
}
