package com.meituan.android.common.kitefly.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * File lock shared across processes on cacheDir/kitefly/kitefly.lock. The holder must call close
 * to release it and the file handles. A file lock belongs to the whole process, so within this
 * process the lock is refused to other threads while one holds it, and a nested lock taken by the
 * holder's own thread rests on the file lock the holder already has.
 */
public class ProcessLock {

    private static final int LOCK_WAIT_EACH_TIME = 10;
    private static final int MAX_LOCK_ATTEMPTS = 3;
    private static final ReentrantLock THREAD_LOCK = new ReentrantLock();
    private final RandomAccessFile lockRaf;
    private boolean released;

    private FileChannel lockChannel;
    private FileLock cacheLock;

    /**
     * A null context returns null instead of a lock, so callers must check the result. Throws
     * IOException while another thread of this process holds the lock.
     */
    public static ProcessLock lock(Context context) throws IOException {
        if (context == null) {
            return null;
        }
        if (!THREAD_LOCK.tryLock()) {
            throw new IOException("kitefly.lock is held by another thread");
        }
        try {
            return new ProcessLock(context);
        } catch (IOException | RuntimeException e) {
            THREAD_LOCK.unlock();
            throw e;
        }
    }

    private ProcessLock(Context context) throws IOException {
        if (THREAD_LOCK.getHoldCount() > 1) {
            this.lockRaf = null;
            return;
        }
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

        if (!this.released) {
            this.released = true;
            THREAD_LOCK.unlock();
        }
    }

}
