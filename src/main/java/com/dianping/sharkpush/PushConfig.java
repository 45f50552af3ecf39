/*
 * Static push settings, plus read-only views of the push login state and of the tunnel state that
 * Tunnel keeps.
 */
package com.dianping.sharkpush;

import com.dianping.nvnetwork.tunnel2.Tunnel;

/**
 * Push SDK settings and state.
 */
public class PushConfig {
    /**
     * Logs push traffic through NetLogger when set.
     */
    public static boolean debug = false;

    /**
     * Above 0 while the push channel is up (logged in); config pollers skip their tick then.
     */
    public static int getStatus() {
        // Maps loggedIn to 1 or 0.
        return SharkPushService.loggedIn() ? 1 : 0;
    }

    /**
     * 10000 while the tunnel connection push rides on is up, -10000 otherwise.
     */
    public static int getTunnelState() {
        // Reads Tunnel's static volatile field, which every Tunnel instance shares.
        return Tunnel.state;
    }
}
