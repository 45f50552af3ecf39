/*
 * KiteFly.report asks this before uploading; false skips the batch and reports failure.
 */
package com.meituan.android.common.kitefly;

/**
 * Decides whether a batch of count logs of this type is sent.
 */
public interface ReportStrategy {
    boolean needToReport(String type, int count);
}
