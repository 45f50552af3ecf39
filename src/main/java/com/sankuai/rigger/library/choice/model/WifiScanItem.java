package com.sankuai.rigger.library.choice.model;

import android.net.wifi.ScanResult;

/**
 * One scanned hotspot row: its scan result, connection state and clickability.
 */
public final class WifiScanItem {
    public ScanResult scanResult;
    /**
     * 0 normal; 1 is connecting; -1 error.
     */
    public int state;
    /**
     * False while the item is covered by its mask and cannot be clicked.
     */
    public boolean clickable;
}
