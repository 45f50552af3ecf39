/*
 * Checked exception whose message describes a failed Wi-Fi operation.
 */
package com.sankuai.rigger.library.common.wifi;

public final class WifiException extends Exception {

    public WifiException(String detailMessage) {
        super(detailMessage);
    }
}
