// Stand-in for the Meituan statistics SDK's AppUtil: a page key made of the page's class and identity.
package com.meituan.android.common.statistics.utils;

public final class AppUtil {
    private AppUtil() {
    }

    public static String generatePageInfoKey(Object page) {
        return page.getClass().getName() + "@" + System.identityHashCode(page);
    }
}
