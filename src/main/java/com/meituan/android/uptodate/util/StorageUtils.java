/*
 * Resolves and manages the files of an app update on external storage. Every path helper goes
 * through getUpdateDir, so each returns null when storage is not mounted or the external files
 * directory is unavailable, and callers must check for null. prepareMergeFiles copies the
 * installed APK to old.apk, optionally clearing the earlier copy and merge output first; the clear
 * methods remove those files again. Deletions ignore failures and null paths.
 */
package com.meituan.android.uptodate.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of an update, all in <external files>/update: the full APK, the diff patch, a copy of
 * the installed APK to merge against, and the merge output.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * null when there is no mounted external storage.
     */
    public static String getUpdateDir(Context context) {
        // A null context and unmounted storage both give null rather than throwing, and every path
        // helper below inherits that null case.
        if (context == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = context.getExternalFilesDir("update");
        if (dir == null) {
            return null;
        }
        // The mkdirs result is not checked; if creation fails the path is still returned, and the
        // failure surfaces when a file in it is opened.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static String inUpdateDir(Context context, String name) {
        String dir = getUpdateDir(context);
        // Example: with dir <dir> and name update.apk the result is <dir>/update.apk.
        return dir == null ? null : dir + File.separator + name;
    }

    public static String getApkPath(Context context) {
        return inUpdateDir(context, "update.apk");
    }

    public static String getPatchPath(Context context) {
        return inUpdateDir(context, "update.patch");
    }

    public static String getOldApkPath(Context context) {
        return inUpdateDir(context, "old.apk");
    }

    /**
     * The installed APK; with mustExist, null when it can't be read.
     */
    public static String getCurrentApkPath(Context context, boolean mustExist) {
        // Unlike the update-dir helpers, this dereferences context directly, so a null context
        // throws here.
        String path = context.getApplicationInfo().sourceDir;
        // Without mustExist the path is returned unchecked and may be null.
        if (mustExist && (path == null || !new File(path).canRead())) {
            return null;
        }
        return path;
    }

    /**
     * Copies the installed APK to the old APK path; gives that path, or null on failure.
     */
    public static String prepareMergeFiles(Context context, boolean clearFirst) {
        // Both paths are resolved before any file is touched, so a missing APK or absent storage
        // returns null with nothing deleted.
        String current = getCurrentApkPath(context, true);
        String old = getOldApkPath(context);
        if (current == null || old == null) {
            return null;
        }
        // FileOutputStream truncates old.apk anyway, so the main effect of clearFirst is to drop a
        // stale merge temp file.
        if (clearFirst) {
            clearMergeFiles(context, true);
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(current);
            out = new FileOutputStream(old);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return old;
        } catch (Exception e) {
            // A partial copy is removed so that a truncated old.apk is not left behind for a later
            // merge.
            deleteFile(old);
            return null;
        } finally {
            // Both streams are closed on success and on failure; close errors are swallowed, so
            // they do not change the returned path.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Deletes the old APK copy and, with withTemp, the merge output.
     */
    public static void clearMergeFiles(Context context, boolean withTemp) {
        deleteFile(getOldApkPath(context));
        if (withTemp) {
            deleteFile(inUpdateDir(context, "update_merge.temp"));
        }
    }

    public static void clearPatchFiles(Context context) {
        deleteFile(getPatchPath(context));
    }

    public static void deleteFile(String path) {
        if (path != null) {
            // File.delete returns false for a failure or a missing file, and that result is
            // ignored.
            new File(path).delete();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }
}
