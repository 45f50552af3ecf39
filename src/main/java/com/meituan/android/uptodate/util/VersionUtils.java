/*
 * Helpers for the update flow: hashing a file for comparison with an expected MD5, handing the
 * downloaded APK to the system installer, and logging patch outcomes through Babel.log. Failures
 * in the I/O and intent steps are caught here and turned into a null result or a toast, not an
 * exception.
 */
package com.meituan.android.uptodate.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.meituan.android.common.babel.Babel;
import com.meituan.android.uptodate.UpdateResources;
import com.meituan.android.uptodate.interfac.UpdateListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * Lowercase hex MD5 of the file, or null when it can't be read.
     */
    public static String getFileMd5(File file) {
        // A directory or a missing file is rejected before any attempt to open it.
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff maps the signed byte to 0..255, so %02x always gives two
                // digits; byte -1 becomes ff, not ffffffff.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // Covers both an unavailable MD5 algorithm and read errors.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens the system installer on the downloaded APK.
     */
    public static void startInstall(Context context, String source, int currentVersion, UpdateListener listener) {
        String path = StorageUtils.getApkPath(context);
        File apk = path == null ? null : new File(path);
        // When no downloaded file exists, a toast is shown and nothing is started.
        if (apk == null || !apk.isFile()) {
            Toast.makeText(context, UpdateResources.StringResources.update_no_install_file, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK allows the start from a non-Activity context such as the
            // application context.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, UpdateResources.StringResources.update_install_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * success is 1 or 0; result names the step: success, walle, md5new, dopatch.
     */
    public static void reportPatchResult(String result, int success, String statsTag) {
        // statsTag is logged under the key source.
        Map<String, Object> map = new HashMap<>();
        map.put("success", success);
        map.put("source", statsTag);
        Babel.log("uptodate_patch", result, map);
    }
}
