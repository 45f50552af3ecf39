/*
 * String checks on URLs.
 */
package com.dianping.nvnetwork.util;

public final class UrlUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * HTTPS urls are special: they ride the tunnel only for hosts in the preferred list.
     */
    public static boolean isSpecialUrl(String url) {
        return url != null && url.regionMatches(true, 0, "https://", 0, 8);
    }
}
