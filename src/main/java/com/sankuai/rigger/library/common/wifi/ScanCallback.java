/*
 * Reports a Wi-Fi scan outcome: the results, a WifiException, or denied location permission.
 */
package com.sankuai.rigger.library.common.wifi;

import android.net.wifi.ScanResult;

import java.util.List;

public interface ScanCallback {
    void onScanResults(List<ScanResult> scanResults);

    void onError(WifiException e);

    void onFailure();
}
