/*
 * Immutable holder handed to TunnelListener.onRegistered; the fields are final, but the JSONArrays
 * they point to can still be changed by whoever holds them.
 */
package com.dianping.nvnetwork.tunnel;

import org.json.JSONArray;

/**
 * What the server accepted at registration: its white and black lists (either may be null).
 */
public class TunnelRegisterInfo {
    public final JSONArray whiteList;
    public final JSONArray blackList;

    public TunnelRegisterInfo(JSONArray whiteList, JSONArray blackList) {
        this.whiteList = whiteList;
        this.blackList = blackList;
    }
}
