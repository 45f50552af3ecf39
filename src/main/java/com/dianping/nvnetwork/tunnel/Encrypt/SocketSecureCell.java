/*
 * Implemented by tunnel connections so SocketSecureManager can check connectivity and write
 * key-exchange frames; writeSecure reports whether the frame was accepted.
 */
package com.dianping.nvnetwork.tunnel.Encrypt;

import android.os.Message;

import java.net.InetAddress;

/**
 * A connection the secure manager can exchange keys over.
 */
public interface SocketSecureCell {
    void notifyMessage(Message msg);

    boolean isSocketConnected();

    InetAddress getSecureSocketAddress();

    boolean writeSecure(SecureProtocolData data);

    void readSecure(SocketSecureCell cell);
}
