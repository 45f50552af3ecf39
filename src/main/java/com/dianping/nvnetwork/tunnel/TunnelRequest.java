/*
 * Mutable request record that Tunnel.execute fills field by field before sending it; id is what
 * later matches the reply.
 */
package com.dianping.nvnetwork.tunnel;

import org.json.JSONObject;

public class TunnelRequest {
    public String id;
    public String method;
    public String url;
    public JSONObject headers;
    public int timeout;
    public byte[] body;
    /**
     * Must not go out unencrypted.
     */
    public boolean secureOnly;
}
