/*
 * Stand-in for Meituan's patch service (archive-patcher based APK merging, not served by any
 * registry). It applies a simple patch format instead: "SPAT", an 8-byte big-endian count of
 * bytes to keep from the old APK, then the bytes that follow them in the new APK. The result
 * goes to the ResultReceiver from a background thread: code 0 with the output path, or 1.
 */
package com.meituan.android.patch_service;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class PatchService {

    private static final String KEY_RESULT_PATH = "result_path";

    private PatchService() {
    }

    public static void startPatch(Context context, final String currentApk, final String oldApk,
                                  final String patchFile, final String newApk, final ResultReceiver receiver) {
        new Thread("patch-service") {
            @Override
            public void run() {
                Bundle result = new Bundle();
                try {
                    apply(new File(oldApk != null ? oldApk : currentApk), new File(patchFile), new File(newApk));
                    result.putString(KEY_RESULT_PATH, newApk);
                    receiver.send(0, result);
                } catch (Exception e) {
                    new File(newApk).delete();
                    receiver.send(1, result);
                }
            }
        }.start();
    }

    public static String getResultPath(Bundle resultData) {
        return resultData == null ? null : resultData.getString(KEY_RESULT_PATH);
    }

    private static void apply(File old, File patch, File out) throws Exception {
        DataInputStream p = new DataInputStream(new FileInputStream(patch));
        InputStream o = new FileInputStream(old);
        OutputStream w = new FileOutputStream(out);
        try {
            byte[] magic = new byte[4];
            p.readFully(magic);
            if (!"SPAT".equals(new String(magic, "US-ASCII"))) {
                throw new java.io.IOException("not a patch");
            }
            long keep = p.readLong();
            byte[] buffer = new byte[8192];
            while (keep > 0) {
                int n = o.read(buffer, 0, (int) Math.min(buffer.length, keep));
                if (n < 0) {
                    throw new java.io.EOFException("old APK too short");
                }
                w.write(buffer, 0, n);
                keep -= n;
            }
            int n;
            while ((n = p.read(buffer)) != -1) {
                w.write(buffer, 0, n);
            }
        } finally {
            p.close();
            o.close();
            w.close();
        }
    }
}
