package com.meituan.android.common.kitefly.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * File lock shared across processes on cacheDir/kitefly/kitefly.lock. The holder must call close
 * to release it and the file handles.
 */
public class ProcessLock {

    private static final int LOCK_WAIT_EACH_TIME = 10;
    private static final int MAX_LOCK_ATTEMPTS = 3;
    private final RandomAccessFile lockRaf;

    private FileChannel lockChannel;
    private FileLock cacheLock;

    /**
     * A null context returns null instead of a lock, so callers must check the result.
     */
    public static ProcessLock lock(Context context) throws IOException {
        if (context == null) {
            return null;
        }
        return new ProcessLock(context);
    }

    private ProcessLock(Context context) throws IOException {
        File lockFile = new File(context.getCacheDir()
                + File.separator + "kitefly", "kitefly.lock");

        if (!lockFile.exists()) {
            lockFile.getParentFile().mkdirs();
            lockFile.createNewFile();
        }

        this.lockRaf = new RandomAccessFile(lockFile, "rw");

        if (lockRaf != null) {
            this.lockChannel = lockRaf.getChannel();
            if (lockChannel != null) {
                FileLock lock = null;
                int attempts = 0;

                // At most 3 attempts. FileChannel.lock blocks until granted, so the sleep follows
                // only a null result. An exception is logged and retried at once. If all attempts
                // fail, cacheLock stays null and the constructor still returns normally.
                while (attempts < MAX_LOCK_ATTEMPTS) {
                    ++attempts;

                    try {
                        lock = this.lockChannel.lock();

                        if (lock != null) {
                            break;
                        }

                        Thread.sleep(LOCK_WAIT_EACH_TIME);
                    } catch (Exception e) {
                        Logw.e("ContentValues", "getInfoLock Thread failed time:" + LOCK_WAIT_EACH_TIME);
                    }
                }

                this.cacheLock = lock;
            }
        }
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
            }

        }
    }

    /**
     * The lock is released before its channel is closed. Each step tolerates null or
     * already-closed state, so repeated calls are harmless.
     */
    public void close() {
        if (this.cacheLock != null) {
            try {
                if (this.cacheLock.isValid()) {
                    this.cacheLock.release();
                }
            } catch (IOException e) {
            }
        }

        if (this.lockChannel != null) {
            this.closeQuietly(this.lockChannel);
        }

        if (this.lockRaf != null) {
            this.closeQuietly(this.lockRaf);
        }
    }

}
