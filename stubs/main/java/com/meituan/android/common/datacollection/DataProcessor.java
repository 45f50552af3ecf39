/*
 * Stand-in for the Java face of MTGuard's native device-data collector (libmtguard, not to be
 * had): collectData gives a small fingerprint of the device, reportData sends nothing.
 */
package com.meituan.android.common.datacollection;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;

public class DataProcessor {
    public static byte[] collectData(Context context) throws Exception {
        String data = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.SDK_INT + "|"
                + context.getPackageName();
        return data.getBytes(StandardCharsets.UTF_8);
    }

    public static void reportData(Context context, byte[] data) throws Exception {
    }
}
