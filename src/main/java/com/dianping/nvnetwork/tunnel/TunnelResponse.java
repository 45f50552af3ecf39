/*
 * Reply record; Tunnel.onResponse finds the waiting caller by id and counts a 2xx statusCode as
 * success.
 */
package com.dianping.nvnetwork.tunnel;

import org.json.JSONObject;

public class TunnelResponse {
    public String id;
    public int statusCode;
    public JSONObject headers;
    public byte[] body;
}
