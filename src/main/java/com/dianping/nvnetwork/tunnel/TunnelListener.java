/*
 * Callbacks a tunnel connection reports to its owner: closing with an error code, lifecycle and
 * push messages, responses matched by id, registration results, secure-channel failures and
 * control messages, plus the owner's logging switch.
 */
package com.dianping.nvnetwork.tunnel;

import android.os.Message;

/**
 * Events of a Tunnel. onMessage carries what=1 (connected), 2 (closed) and 4 (pushed bytes in obj).
 */
public interface TunnelListener {
    void onClosed(Tunnel tunnel, int errorCode);

    void onMessage(Tunnel tunnel, Message msg);

    void onResponse(TunnelResponse response);

    void onRegistered(TunnelRegisterInfo info);

    void onSecureChannelUnavailable(String requestId);

    void onControlMessage(Tunnel tunnel, int sleepTime, String id);

    boolean isLoggable();

    void log(String msg);

    static long currentTime() {
        return System.currentTimeMillis();
    }
}
