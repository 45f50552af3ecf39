package com.dianping.sharkpush;

import com.dianping.nvnetwork.tunnel2.Tunnel;

public class PushConfig {
    /**
     * Logs push traffic through NetLogger when set.
     */
    public static boolean debug = false;

    /**
     * 10000 while the tunnel connection push rides on is up, -10000 otherwise.
     */
    public static int getTunnelState() {
        return Tunnel.state;
    }
}
