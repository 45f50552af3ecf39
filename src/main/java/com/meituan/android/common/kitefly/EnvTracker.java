/*
 * Consulted on each KiteFly.report call; the type is also passed to the ReportStrategy.
 */
package com.meituan.android.common.kitefly;

/**
 * Supplies the envelope of a batch sent through KiteFly.Builder.
 */
public interface EnvTracker {
    String obtainToken();

    String obtainDeviceId();

    String obtainType();
}
