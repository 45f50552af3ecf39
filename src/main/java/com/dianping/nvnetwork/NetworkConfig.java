/*
 * One process-wide object of mutable routing flags and host lists. Fields are public and written
 * directly, with no locking; the defaults are the cip tunnel and NIO on.
 */
package com.dianping.nvnetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide routing switches read by ForkHttpService, the tunnel connections and shark push.
 */
public final class NetworkConfig {
    private static final NetworkConfig instance = new NetworkConfig();

    public static NetworkConfig getInstance() {
        return instance;
    }

    /**
     * 2 = cip tunnel, 3 = plain http, 4 = wns.
     */
    public int tunnelType = 2;
    public boolean disableFork;
    public boolean disableHostFilter;
    public boolean disableFailover;
    public boolean nioEnabled = true;
    public boolean disableFallback;
    public boolean signB2keyEnabled;
    public boolean tunnelControlEnabled;
    public boolean pushDisabled;
    /**
     * Both lists start empty and are filled in place by callers.
     */
    public List<String> allowedHosts = new ArrayList<String>();
    public List<String> preferredHosts = new ArrayList<String>();

    public int getTunnelType() {
        return tunnelType;
    }
}
