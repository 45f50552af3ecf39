/*
 * Tells whether an HTTP status lies in the 2xx range, 200 to 299.
 */
package com.sankuai.meituan.retrofit2;

final class Utils {
    private Utils() {
    }

    static boolean isSuccessfulHttp(int code) {
        return code >= 200 && code < 300;
    }
}
