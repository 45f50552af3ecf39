/*
 * Builds an HTTP Basic authorization header value from fixed credentials, Base64-encoded without
 * line breaks.
 */
package com.sankuai.rigger.library.config;

import android.util.Base64;

public final class BasicAuthHeader {
    private BasicAuthHeader() {
    }

    public static String getBasicAuthHeader() {
        return "Basic " + Base64.encodeToString(("<USERNAME>:<PASSWORD>").getBytes(), Base64.NO_WRAP);
    }
}
