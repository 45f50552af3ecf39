/*
 * Both fields start at false and 0 until the uploading code sets them.
 */
package com.meituan.android.common.kitefly;

/**
 * Outcome of one upload: whether the server took it, and the compressed size sent.
 */
class UploaderResult {
    boolean isResult;
    long traffic;
}
