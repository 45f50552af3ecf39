/*
 * Helpers for the download manager: locate and create a download directory under the app's
 * external files dir, derive a per-URL state file path from an MD5 hex digest, and read or close
 * files while swallowing errors. getStateFilePath builds on getDownloadDir and md5, so it returns
 * null whenever no external directory is available.
 */
package com.meituan.android.downloadmanager.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;

public final class DownloadUtils {

    public static <T> boolean isListEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }

    public static String getDownloadDir(Context context) {
        String dir = null;
        // Returns null when context is null, storage is not mounted, or getExternalFilesDir
        // returns null; the result of mkdirs is not checked, so the path comes back even if
        // creating the directory failed.
        if (context != null && isExternalStorageMounted()) {
            File file = context.getExternalFilesDir(null);
            if (file != null) {
                File download = new File(file, "download");
                download.mkdirs();
                dir = download.getAbsolutePath();
            }
        }
        return dir;
    }

    private static boolean isExternalStorageMounted() {
        boolean res = false;
        try {
            // Any exception from the state query counts as not mounted.
            res = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (Exception ignored) {
        }
        return res;
    }

    public static String getStateFilePath(Context context, String url) {
        String dir = getDownloadDir(context);
        if (!TextUtils.isEmpty(dir)) {
            // The file name is the MD5 of the URL with "state" appended, so each URL maps to one
            // fixed name inside the download dir; a null or empty dir is returned unchanged.
            dir = dir + File.separator + md5(url + "state");
        }
        return dir;
    }

    public static String md5(String in) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(in.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();

            for (byte b: digest) {
                // toHexString sign-extends negative bytes, e.g. -1 gives "ffffffff" and keeps only
                // "ff", while 10 gives "a" and is padded to "0a", so every byte adds exactly two
                // hex digits (32 for MD5).
                String s = Integer.toHexString(b);
                if (s.length() == 1) {
                    builder.append('0');
                    builder.append(s.charAt(s.length() - 1));
                } else {
                    builder.append(s.substring(s.length() - 2));
                }
            }

            return builder.toString();
        } catch (Exception e) {
            // Checked failures such as a missing algorithm or charset are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * 关闭 closeable 对象, 忽略 IOException
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * 读取文件中的第一行，当文件不存在或发生错误时，返回null
     */
    public static String readFirstLine(File file) {
        if (file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                // Only the first line is read; an empty file yields null here, the same result as
                // a missing file or a read error.
                return reader.readLine();
            } catch (Exception ignored) {
            } finally {
                if (reader != null) {
                    closeQuietly(reader);
                }
            }
        }
        return null;
    }
}
