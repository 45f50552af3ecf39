/*
 * Runs one tunnel connection over a socket: requests go out as JSON-headed packets, and a
 * background thread reads packets and reports them to a TunnelListener. sendRequest and the ping
 * thread both write through the synchronized writePacket, so their packets never interleave on the
 * stream. startReceiving starts a "tunnel_in" thread that sorts each packet by type into pong
 * timing, registration, server failures and responses. connect starts a ping thread that sends a
 * ping every 30 seconds and closes the connection when a pong is overdue. Every path ends in
 * close, which runs once and reports the final errorCode to the listener.
 */
package com.dianping.nvnetwork.tunnel.impl;

import android.os.Message;
import android.util.Log;

import com.dianping.networklog.NetworkLogger;
import com.dianping.nvnetwork.NVGlobal;
import com.dianping.nvnetwork.tunnel.Tunnel;
import com.dianping.nvnetwork.tunnel.TunnelListener;
import com.dianping.nvnetwork.tunnel.TunnelRegisterInfo;
import com.dianping.nvnetwork.tunnel.TunnelRequest;
import com.dianping.nvnetwork.tunnel.TunnelResponse;
import com.dianping.nvnetwork.tunnel.protocol.TunnelProtocol;
import com.dianping.nvnetwork.util.NetLogger;
import com.dianping.nvnetwork.util.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TunnelConnection implements Tunnel {
    Socket socket;
    InputStream inputStream;
    OutputStream outputStream;
    private String emptyJson = "{}";
    TunnelListener listener;
    /**
     * -1 means no error code has been set yet; the receive loop sets a code before throwing, and
     * close turns a remaining -1 into -152.
     */
    int errorCode = -1;
    Exception lastError;
    /**
     * Set only by close; it makes close run once and is the condition that ends the ping loop.
     */
    final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Times come from TunnelListener.currentTime(); lastPingTime greater than lastPongTime means a
     * ping is still waiting for its pong.
     */
    long lastPingTime;
    long pingLatency;
    long lastPongTime;
    private boolean started = false;

    @Override
    public final void close() {
        // getAndSet lets only the first caller go on, whether that is the receive thread's
        // finally, the ping thread or an outside caller, so onClosed fires once.
        if (closed.getAndSet(true)) {
            return;
        }
        // Interrupting wakes the ping thread from its sleep; closed is already true, so its loop
        // exits.
        if (pingThread != null) {
            pingThread.interrupt();
        }
        try {
            socket.close();
        } catch (Exception e) {
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The receive loop sets errorCode before throwing, so that value is what onClosed reports
        // here; a close with no code set (end of stream, ping timeout, a caller) keeps -1.
        if (errorCode == -1) {
            errorCode = -152;
        }
        listener.onClosed(this, errorCode);
    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public final String toString() {
        // Used as the prefix of every log line; an unconnected socket has no remote address, so
        // the socket's own text is used instead.
        SocketAddress sa = socket.getRemoteSocketAddress();
        return sa == null ? socket.toString() : sa.toString();
    }

    @Override
    public final void sendRequest(TunnelRequest request) throws IOException, JSONException {
        // An empty URL writes nothing and answers at once with status -146 on the caller's thread,
        // keeping the request id so the caller can match it.
        if (UrlUtil.isEmpty(request.url)) {
            TunnelResponse response = new TunnelResponse();
            response.id = request.id;
            response.statusCode = -146;
            listener.onResponse(response);
            return;
        }
        // Header keys are m method, u url, h headers (an empty object when null) and i id; t is
        // added only for a positive timeout.
        final JSONObject headerObj = new JSONObject();
        headerObj.put("m", request.method);
        headerObj.put("u", request.url);
        headerObj.put("h", request.headers == null ? new JSONObject() : request.headers);
        headerObj.put("i", request.id);
        if (request.timeout > 0)
            headerObj.put("t", request.timeout);
        if (this.outputStream == null) {
            this.outputStream = socket.getOutputStream();
        }
        writePacket(this.outputStream, 102, headerObj.toString(), request.body, request.body == null ? 0 : request.body.length);
    }

    /**
     * Write-side protocol instance; its logging goes to the listener with this connection's
     * address as the prefix.
     */
    private TunnelProtocol protocolHandler = new TunnelProtocol() {

        @Override
        public final boolean isLogEnabled() {
            return listener.isLoggable();
        }

        @Override
        public final void log(String msg) {
            listener.log(TunnelConnection.this + " " + msg);
        }

    };

    /**
     * Synchronized because caller threads and the ping thread share one output stream; two
     * unsynchronized writes could mix their bytes.
     */
    synchronized void writePacket(OutputStream outputStream, int type, String json, byte[] data, int dataLen) throws IOException {
        protocolHandler.write(outputStream, type, json, data, dataLen);
    }


    @Override
    public final void startReceiving() {
        // If socket or listener is missing, this returns without setting started, so a later call
        // can still start the thread.
        if (started) {
            return;
        }
        if (socket == null) {
            return;
        }
        if (listener == null) {
            return;
        }

        started = true;
        new Thread("tunnel_in") {
            // The reader has its own protocol instance with the same logging hooks, kept apart
            // from the write-side instance.
            private TunnelProtocol protocolHandler = new TunnelProtocol() {

                @Override
                public final boolean isLogEnabled() {
                    return listener.isLoggable();
                }

                @Override
                public final void log(String msg) {
                    listener.log(TunnelConnection.this + " " + msg);
                }

            };

            public final void run() {
                try {
                    if (inputStream == null) {
                        inputStream = socket.getInputStream();
                    }
                    while (socket.isConnected()) {

                        TunnelProtocol.Packet pkt = null;
                        try {
                            pkt = protocolHandler.read(inputStream);
                            if (pkt.isEndOfStream()) {
                                break;
                            }
                        } catch (Exception e) {
                            throw e;
                        }

                        // Type 0 is the pong. Latency is the pong time minus the last ping time: a
                        // ping at 1000 and a pong at 1040 give 40ms.
                        if (pkt.type == 0) {
                            lastPongTime = TunnelListener.currentTime();
                            pingLatency = lastPongTime - lastPingTime;
                            if (listener.isLoggable())
                                listener.log(TunnelConnection.this + " ping in " + pingLatency + "ms");
                        } else if (pkt.type == 2) {//收到注册
                            final JSONObject headerObject = new JSONObject(pkt.header.toString());
                            final int tunnelTimeout = headerObject.optInt("t");
                            // A missing or non-positive t makes optInt return 0, which fails
                            // registration with -168 and ends the loop.
                            if (tunnelTimeout <= 0) {
                                errorCode = -168;
                                throw new Exception("tunnel does not support tunnel");
                            }
                            final JSONArray wl = headerObject.optJSONArray("wl");
                            final JSONArray bl = headerObject.optJSONArray("bl");
                            final TunnelRegisterInfo regInfo = new TunnelRegisterInfo(wl, bl);
                            if (listener.isLoggable()) {
                                listener.log(TunnelConnection.this + " tunnel reged, wl=" + wl + ", bl=" + bl);
                            }
                            listener.onRegistered(regInfo);
                        } else if (pkt.type == 3) {
                            // Types 3 and 6 set their code before throwing; the catch keeps that
                            // code because a plain Exception is not an IOException.
                            errorCode = -160;
                            throw new Exception("tunnel server register fail");
                        } else if (pkt.type == 6) {
                            errorCode = -167;
                            throw new Exception("tunnel server has been full");
                        } else if (pkt.type == 83) {//收到隧道的IP列表
                            JSONArray tunnels = new JSONArray(pkt.header.toString());
                            int len = tunnels.length();
                            SocketAddress tunnelIPList[] = new SocketAddress[len];
                            for (int i = 0; i < len; i++) {
                                // Each entry needs a string s and an int p; a missing key throws
                                // JSONException, which ends the loop with no code set, so close
                                // reports -152.
                                JSONObject tunnel = tunnels.getJSONObject(i);
                                tunnelIPList[i] = (new InetSocketAddress(tunnel.getString("s"), tunnel.getInt("p")));
                            }
                        } else if (pkt.type == 103) {//收到响应
                            final JSONObject headerObject = new JSONObject(pkt.header.toString());
                            final TunnelResponse response = new TunnelResponse();
                            // i and c are required and throw if absent; h is optional and may
                            // leave headers null.
                            response.id = headerObject.getString("i");
                            response.statusCode = headerObject.getInt("c");
                            response.headers = headerObject.optJSONObject("h");
                            response.body = pkt.body.toByteArray();
                            listener.onResponse(response);
                        } else {
                            if (listener.isLoggable())
                                listener.log(TunnelConnection.this + " unsupported tunnel type " + pkt);
                        }
                    }
                } catch (Exception e) {
                    String msg = Log.getStackTraceString(e);
                    if (listener.isLoggable())
                        listener.log(TunnelConnection.this + " recv error :" + msg);
                    NetworkLogger.log("recv error :" + msg, 4);
                    lastError = e;
                    // An IOException always overrides the code with -156; other exceptions keep
                    // whatever code the loop set.
                    if (e instanceof IOException) {
                        errorCode = -156;
                    }
                } finally {
                    // Runs on every exit path, including end of stream, so the listener always
                    // hears onClosed from this thread.
                    close();
                }
            }
        }.start();
    }

    @Override
    public final void setSocket(Socket socket) {
        this.socket = socket;
        try {
            if (this.socket != null) {
                // Streams are fetched early here; if that fails they stay null and are fetched
                // later in sendRequest, the receive thread and the ping thread.
                inputStream = this.socket.getInputStream();
                outputStream = this.socket.getOutputStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final Socket getSocket() {
        return this.socket;
    }

    @Override
    public final void setListener(TunnelListener listener) {
        // A null argument is ignored, so the current listener stays in place.
        if (listener != null)
            this.listener = listener;
    }


    private Thread pingThread = null;

    @Override
    public final void connect() {
        // Only one ping thread per connection; close does not reset this field, so connect after
        // close does nothing.
        if (pingThread != null) {
            return;
        }

        pingThread = (new Thread(new Runnable() {
            public final void run() {
                while (!closed.get()) {
                    try {
                        Thread.sleep(30 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // With a ping outstanding, no new ping is sent. The connection is closed with
                    // -158 only once the ping is more than 15s old; because of the 30s sleep, a
                    // ping sent at 0 with no pong is found at about 30s and closes the connection.
                    if (lastPingTime > lastPongTime) {//上次没有回PONG
                        if (TunnelListener.currentTime() - lastPingTime > 15 * 1000) {
                            String host = "";
                            try {
                                host = socket.getInetAddress().getHostAddress();
                            } catch (Exception e) {

                            }
                            NetLogger.log("ping timeout");
                            NVGlobal.getMonitor().pv3(0, "ping_timeout", 0, 1, -158, 0, 0, 0, host);
                            close();
                        }
                        continue;
                    }
                    try {
                        NetLogger.log("start ping.");
                        // The time is stored before writing so that a fast pong still measures
                        // against this ping.
                        lastPingTime = TunnelListener.currentTime();
                        if (outputStream == null) {
                            outputStream = socket.getOutputStream();
                        }
                        // A ping is a type-0 packet with no header and no body.
                        writePacket(outputStream, 0, null, null, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A write failure leaves errorCode unset, so close reports -152.
                        close();
                    }
                }
            }
        }));
        pingThread.start();
    }
}
