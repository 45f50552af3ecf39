/*
 * Turns the screen size class into a platform code for monitor reports.
 */
package com.dianping.monitor;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Platform code sent with reports: 1 for an Android phone, 2 for an Android tablet (large screen).
 */
public final class PlatformInfo {
    private final Context context;

    public PlatformInfo(Context context) {
        this.context = context;
    }

    public int getPlatform() {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes are small 1, normal 2, large 3 and xlarge 4, so large and xlarge give 2;
        // undefined (0), small and normal give 1.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 2 : 1;
    }
}
