/*
 * Receives one download's events: its size, progress as written and total bytes, then success,
 * failure or timeout.
 */
package com.meituan.android.downloadmanager.callback;

/**
 * Download results, called on the main thread.
 */
public interface DownloadCallback {
    void onStart(long size);

    void onProgress(long written, long count);

    void onSuccess(String path);

    void onFailure();

    void onTimeout();
}
