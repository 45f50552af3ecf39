/*
 * Contract for one tunnel session over a socket the caller supplies, with events going to a
 * TunnelListener; sendRequest may fail with I/O or JSON errors.
 */
package com.dianping.nvnetwork.tunnel;

import android.os.Message;

import java.io.IOException;
import java.net.Socket;

import org.json.JSONException;

/**
 * One tunnel connection over a socket the caller supplies.
 */
public interface Tunnel {
    void setSocket(Socket socket);

    Socket getSocket();

    void setListener(TunnelListener listener);

    /**
     * Starts the ping thread and announces the client to the server.
     */
    void connect();

    void startReceiving();

    void sendRequest(TunnelRequest request) throws IOException, JSONException;

    /**
     * Bytes to send (what=150, obj=byte[]).
     */
    void handleMessage(Message msg);

    void close();
}
