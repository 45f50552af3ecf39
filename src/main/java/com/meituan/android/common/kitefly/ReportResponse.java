/*
 * Filled from the upload reply's JSON by the Gson converter.
 */
package com.meituan.android.common.kitefly;

/**
 * The log server's answer, {"status":200} when it took the batch.
 */
class ReportResponse {
    int status;
}
