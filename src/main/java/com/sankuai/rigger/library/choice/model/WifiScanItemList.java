/*
 * Wraps the list of scanned hotspot items passed between loader and list.
 */
package com.sankuai.rigger.library.choice.model;

import java.util.List;

public final class WifiScanItemList {

    public List<WifiScanItem> items;

}
