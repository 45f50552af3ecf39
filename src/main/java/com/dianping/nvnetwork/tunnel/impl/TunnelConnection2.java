/*
 * Runs a client tunnel over one socket: outgoing requests, heartbeats and distribution requests
 * are framed through SecureProtocol, and incoming frames are read on a separate thread and
 * dispatched by flag to a TunnelListener. The caller sets the listener and socket. connect() then
 * registers the connection with a SocketSecureManager, starts a ping thread that runs every 30
 * seconds, and sends a distribution request. startReceiving() starts a "tunnel_in" reader thread.
 * All writes funnel into the synchronized writeFrame, so the ping thread, the reader thread
 * (through the secure manager) and callers share one output stream. Failures on the ping or reader
 * thread end in close(), which runs once and reports an error code to the listener.
 */
package com.dianping.nvnetwork.tunnel.impl;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dianping.networklog.NetworkLogger;
import com.dianping.nvnetwork.NVGlobal;
import com.dianping.nvnetwork.NetworkConfig;
import com.dianping.nvnetwork.tunnel.Encrypt.SecureProtocolData;
import com.dianping.nvnetwork.tunnel.Encrypt.SocketSecureCell;
import com.dianping.nvnetwork.tunnel.Encrypt.SocketSecureManager;
import com.dianping.nvnetwork.tunnel.TunnelListener;
import com.dianping.nvnetwork.tunnel.Tunnel;
import com.dianping.nvnetwork.tunnel.TunnelResponse;
import com.dianping.nvnetwork.tunnel.TunnelRequest;
import com.dianping.nvnetwork.tunnel.TunnelRegisterInfo;
import com.dianping.nvnetwork.tunnel.protocol.SecureProtocol;
import com.dianping.nvnetwork.tunnel.tool.SecureTools;
import com.dianping.nvnetwork.util.NetLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as a Tunnel for callers and as a SocketSecureCell, so the secure manager can query its
 * socket and write key-exchange frames through writeSecure.
 */
public class TunnelConnection2 implements SocketSecureCell, Tunnel {
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private TunnelListener listener;
    /**
     * Holds the exception that ended the reader loop, whatever its type.
     */
    private Exception lastException;
    /**
     * -1 means no specific error yet. The reader thread sets -156, -160, -167 or -168 before the
     * loop ends, and close() reports whatever value is here at that point.
     */
    private int errorCode = -1;
    private String extraJson = "{}";
    /**
     * Makes startReceiving start the reader thread at most once. It is set only after the socket
     * and listener checks pass.
     */
    private boolean tunnelInStarted = false;
    /**
     * Besides holding the heartbeat thread, a non-null value marks that connect() has already
     * registered with the secure manager and started pinging.
     */
    private Thread pingThread = null;
    /**
     * Set when a heartbeat is sent. A ping is treated as outstanding while this is later than
     * lastPongTime. Both start at 0, so the first check sends a ping.
     */
    long lastPingTime;
    private long lastPongTime;
    /**
     * Round-trip time of the most recent heartbeat, in the same units as
     * TunnelListener.currentTime().
     */
    private long pingLatency;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Writer used by writeFrame. Its logging goes through the listener and is prefixed with this
     * connection's address, so the listener must be set before the first write that logs.
     */
    private SecureProtocol protocolHelper = new SecureProtocol() {
        @Override
        public final boolean loggable() {
            return listener.isLoggable();
        }

        @Override
        public final void log(String msg) {
            listener.log(TunnelConnection2.this + " " + msg);
        }
    };
    /**
     * Holds the key state used to decide whether requests are encrypted and to decrypt incoming
     * payloads.
     */
    private SocketSecureManager secureManager = SocketSecureManager.newInstance();

    public TunnelConnection2() {
        // Takes the B2 key signing switch from the global network config once, when the connection
        // is built.
        secureManager.enableSignB2key(NetworkConfig.getInstance().signB2keyEnabled);
    }

    @Override
    public String toString() {
        // Needs a non-null socket. For an unconnected socket the remote address is null, so the
        // socket's own text is used instead.
        SocketAddress socketAddress = this.socket.getRemoteSocketAddress();
        return socketAddress == null ? this.socket.toString() : socketAddress.toString();
    }

    @Override
    public final void setListener(TunnelListener listener) {
        // A null argument is ignored and the previous listener stays in place. Many paths call the
        // listener without a null check.
        if (listener != null) {
            this.listener = listener;
        }

    }

    @Override
    public final void close() {
        // The closed flag lets teardown and the listener callbacks run only once per connection.
        // It is set atomically because the receiving thread, the ping thread and callers may
        // close at the same moment.
        if (!this.closed.getAndSet(true)) {
            // Interrupting cuts short the ping thread's 30 second sleep. The loop then sees the
            // closed flag at its next condition check.
            if (this.pingThread != null) {
                this.pingThread.interrupt();
            }

            try {
                if (this.inputStream != null) {
                    this.inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (this.outputStream != null) {
                    this.outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Failures while unregistering or closing the socket are ignored, so the listener
            // callbacks below are always reached.
            try {
                secureManager.removeSocketSecureHandler(this);
                this.socket.close();
            } catch (Exception e) {
            }

            // Only an errorCode of -1 is replaced with -152. The field starts at -1, and codes set
            // by the receiving thread are passed on unchanged.
            if (this.errorCode == -1) {
                this.errorCode = -152;
            }

            // The listener gets onClosed with the final code, followed by a message with what 2.
            // This pairs with the what 1 message that connect() sends.
            this.listener.onClosed(this, this.errorCode);
            Message message = new Message();
            message.what = 2;
            this.listener.onMessage(this, message);
        }

    }

    @Override
    public void notifyMessage(Message msg) {

    }

    /**
     * Only messages whose what is 150 are acted on. Their obj must be a byte array, which is sent
     * as a secure frame with flag 150. A failed cast skips the send, and a failed write closes the
     * connection.
     */
    @Override
    public final void handleMessage(Message msg) {
        if (msg != null) {
            boolean prepared;
            if (msg.what == 150) {
                SecureProtocolData dataPacket = new SecureProtocolData();

                try {
                    byte[] data = (byte[]) msg.obj;
                    dataPacket.flag = 150;
                    dataPacket.isSecure = isSecure();
                    dataPacket.source = data;
                    prepared = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    prepared = false;
                }

                if (prepared) {
                    try {
                        sendData(dataPacket);
                    } catch (IOException e) {
                        this.close();
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    @Override
    public final Socket getSocket() {
        return this.socket;
    }

    /**
     * Both streams are fetched right away. If either fails it stays null, and writeFrame or the
     * reader thread fetches it again when first needed.
     */
    @Override
    public final void setSocket(Socket socket) {
        this.socket = socket;
        if (this.socket != null) {
            try {
                this.outputStream = this.socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                this.inputStream = this.socket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * In this class every frame built here asks for the secure path, and the secure manager is
     * initialised whenever it is not yet encrypted.
     */
    public boolean isSecure() {
        return true;
    }

    @Override
    public final void connect() {
        // Setup runs only on the first call. Later calls skip straight to sending another
        // distribution request.
        if (this.pingThread == null) {
            //将tunnel看作socket secure cell
            secureManager.addSocketSecureHandler(this);
            Message msg = new Message();
            msg.what = 1;
            listener.onMessage(this, msg);
            // Starts key setup only if no encrypted state exists yet. Requests sent before it
            // finishes may go out without encryption, unless they are secureOnly.
            if (!secureManager.isEncrypted() && isSecure()) {
                secureManager.init();
            }

            pingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass sleeps 30 seconds and then either closes on a ping timeout, sends
                    // a new ping, or does nothing while a recent ping is still unanswered.
                    for (; ! closed.get(); ) {
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }

                        // Example: a ping sent at 100000 with no pong, checked at 130000, gives
                        // 130000 - 100000 = 30000, which is more than 15000, so the tunnel is
                        // closed.
                        boolean isExceed = lastPingTime > lastPongTime && TunnelListener.currentTime() - lastPingTime > 15000;
                        if (isExceed) {
                            // If the address cannot be read, an empty host is reported to the
                            // monitor.
                            String host = "";
                            try {
                                host = socket.getInetAddress().getHostAddress();
                            } catch (Exception ignore) {
                            }

                            NetLogger.log("Tunnel ping timeout~");
                            // Reports the timeout to the global monitor with code -158 and the
                            // peer host before closing.
                            NVGlobal.getMonitor().pv3(0L, "ping_timeout", 0, 1, -158, 0, 0, 0, host);
                            close();
                        } else if (lastPingTime <= lastPongTime) {
                            try {
                                NetLogger.log("Tunnel start ping~.");
                                lastPingTime = TunnelListener.currentTime();
                                SecureProtocolData dataPacket = new SecureProtocolData();
                                // A heartbeat frame carries only its type flag, with no payload or
                                // body.
                                dataPacket.flag = SecureProtocol.DataPacketType.HEARTBEAT.getType();
                                sendData(dataPacket);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure to send a heartbeat closes the whole tunnel.
                                close();
                            }
                        }
                    }

                }
            });
            pingThread.start();
        }

        try {
            // The distribution request carries the app id, app name, a fixed 1 under "p", and the
            // user id, and is sent on every connect() call.
            JSONObject json = new JSONObject();
            json.put("i", NVGlobal.getAppId());
            json.put("v", NVGlobal.getAppName());
            json.put("p", 1);
            json.put("u", NVGlobal.getUserId());
            SecureProtocolData data = new SecureProtocolData();
            data.flag = SecureProtocol.DataPacketType.DISTRIBUTION_REQUEST.getType();
            data.securePayload = json.toString();
            sendData(data);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            this.close();
        }

    }

    @Override
    public final void sendRequest(TunnelRequest tunnelRequest) throws IOException, JSONException {
        // A secureOnly request is refused before anything is built if no encryption is in place
        // yet. The listener hears about it through onSecureChannelUnavailable with the request id.
        if (tunnelRequest.secureOnly && !this.secureManager.isEncrypted()) {
            this.listener.onSecureChannelUnavailable(tunnelRequest.id);
        } else {
            boolean isSecure = this.isSecure();
            if (!this.secureManager.isEncrypted() && isSecure) {
                this.secureManager.init();
            }

            // Request metadata uses short keys: method "m", headers "h" (an empty object when
            // null), url "u" and id "i". The timeout "t" is included only when positive.
            JSONObject json = new JSONObject();
            json.put("m", tunnelRequest.method);
            json.put("h", tunnelRequest.headers == null ? new JSONObject() : tunnelRequest.headers);
            json.put("u", tunnelRequest.url);
            json.put("i", tunnelRequest.id);
            if (tunnelRequest.timeout > 0) {
                json.put("t", tunnelRequest.timeout);
            }

            SecureProtocolData dataPacket = new SecureProtocolData();
            dataPacket.flag = SecureProtocol.DataPacketType.HTTP_REQUEST.getType();
            dataPacket.securePayload = json.toString();
            dataPacket.isSecure = isSecure;
            dataPacket.id = tunnelRequest.id;
            // The request body travels as raw source bytes, separate from the JSON metadata in
            // securePayload.
            dataPacket.source = tunnelRequest.body;
            // The frame is built here rather than through sendData, because the secure flag has to
            // be checked after building and before writing.
            SecureTools.createProtocolData(dataPacket);
            // A secureOnly request whose packet is not marked secure after building is never
            // written. Instead it is answered locally with status -146 under the same request id.
            if (tunnelRequest.secureOnly && !dataPacket.isSecure) {
                TunnelResponse response = new TunnelResponse();
                response.id = tunnelRequest.id;
                response.statusCode = -146;
                this.listener.onResponse(response);
            } else {
                writeFrame(dataPacket.flag, dataPacket.payload, dataPacket.array, dataPacket.isSecure, dataPacket.totalLength, dataPacket.noSecureLength);
            }
        }

    }

    /**
     * Fills in the packet's payload, array and lengths and then writes it. IOExceptions go back to
     * the caller, which decides whether to close.
     */
    final void sendData(SecureProtocolData dataPacket) throws IOException {
        SecureTools.createProtocolData(dataPacket);
        writeFrame(dataPacket.flag, dataPacket.payload, dataPacket.array, dataPacket.isSecure, dataPacket.totalLength, dataPacket.noSecureLength);
    }

    /**
     * Synchronized so that frames from the ping thread, the secure manager and request callers are
     * written whole and never interleave on the shared stream.
     */
    private synchronized void writeFrame(int flag, String secureLoad, byte[] data, boolean isSecure, int totalLength,int noSecureLength) throws IOException {
        if (this.outputStream == null) {
            this.outputStream = this.socket.getOutputStream();
        }

        protocolHelper.write(this.outputStream, flag, secureLoad, data, isSecure, totalLength,noSecureLength);
    }

    @Override
    public final void startReceiving() {
        // Does nothing without a socket and listener. Because the started flag stays false in that
        // case, a later call can still start the reader.
        if (!this.tunnelInStarted && this.socket != null && this.listener != null) {
            this.tunnelInStarted = true;
            (new Thread("tunnel_in") {
                // The reader has its own SecureProtocol instance but logs the same way as the
                // writer.
                private SecureProtocol protocolReader = new SecureProtocol() {
                    @Override
                    public final boolean loggable() {
                        return listener.isLoggable();
                    }

                    @Override
                    public final void log(String msg) {
                        listener.log(TunnelConnection2.this + " " + msg);
                    }
                };

                @Override
                public final void run() {
                    try {
                        if (TunnelConnection2.this.inputStream == null) {
                            TunnelConnection2.this.inputStream = TunnelConnection2.this.socket.getInputStream();
                        }

                        // Each pass reads one frame. A null frame or flag -1 returns, and the
                        // finally block then closes with whatever error code is set.
                        while (TunnelConnection2.this.socket.isConnected()) {
                            SecureProtocolData data = this.protocolReader.read(TunnelConnection2.this.inputStream);
                            if (data == null || data.flag == -1) {
                                return;
                            }

                            //优先处理加密payload
                            if (data.isSecure && !SecureTools.isEmpty(data.payload)) {
                                // When the payload JSON holds both a sign "b" and a key id "t",
                                // the manager looks up the matching B2 key and the body bytes are
                                // decrypted in place before dispatch. Without a key the body
                                // passes on unchanged. Any exception here ends the loop and closes
                                // the tunnel.
                                try {
                                    JSONObject payloadJson = new JSONObject(data.payload);
                                    if (payloadJson.has("b") && payloadJson.has("t")) {
                                        String sign = payloadJson.getString("b");
                                        String keyId = payloadJson.getString("t");
                                        if (!SecureTools.isEmpty(sign) && !SecureTools.isEmpty(keyId)) {
                                            String b2key = secureManager.getB2keyByB2(keyId, sign);
                                            if (!SecureTools.isEmpty(b2key)) {
                                                data.array = secureManager.decryptData(data.array, b2key);
                                                TunnelConnection2.this.listener.log(TunnelConnection2.this + " " + "decryptData,b2key value : " );
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    NetLogger.log("fail to encrypt data by DES : " + e.getMessage());
                                    return;
                                }
                            }

                            // Key-exchange frames are handed to the secure manager, with
                            // encryptFlag copied from the frame flag.
                            if (SecureProtocol.DataPacketType.isSecureProtocol(data.flag)) {
                                data.encryptFlag = data.flag;
                                secureManager.handlerSecureProtocol(TunnelConnection2.this, data);
                            } else if (data.flag == 0) {
                                lastPongTime = TunnelListener.currentTime();
                                TunnelConnection2.this.pingLatency = lastPongTime - TunnelConnection2.this.lastPingTime;
                                if (TunnelConnection2.this.listener.isLoggable()) {
                                    TunnelConnection2.this.listener.log(TunnelConnection2.this + " " + "ping in " + TunnelConnection2.this.pingLatency + "ms");
                                }
                            } else if (data.flag == 2) {
                                if (!SecureTools.isEmpty(data.array)) {
                                    SecureTools.ParseData parsedData = SecureTools.parseData(data.array);
                                    if (!SecureTools.isEmpty(parsedData.secureLoad)) {
                                        try {
                                            JSONObject reg = new JSONObject(parsedData.secureLoad);
                                            int t = reg.optInt("t");
                                            if (t <= 0) {
                                                TunnelConnection2.this.errorCode = -168;
                                                throw new Exception("tunnel does not support tunnel");
                                            }

                                            JSONArray wl = reg.optJSONArray("wl");
                                            JSONArray bl = reg.optJSONArray("bl");
                                            TunnelRegisterInfo info = new TunnelRegisterInfo(wl, bl);
                                            if (TunnelConnection2.this.listener.isLoggable()) {
                                                TunnelConnection2.this.listener.log(TunnelConnection2.this + " " + "tunnel reged, wl=" + wl + ", bl=" + bl);
                                            }
                                            TunnelConnection2.this.listener.onRegistered(info);
                                        } catch (JSONException jsonE) {
                                            jsonE.printStackTrace();
                                        }
                                    }
                                }
                            } else if (data.flag == 3) {
                                TunnelConnection2.this.errorCode = -160;
                                throw new Exception("tunnel server register fail");
                            } else if (data.flag == 6) {
                                TunnelConnection2.this.errorCode = -167;
                                throw new Exception("tunnel server has been full");
                            } else if (data.flag == 83) {
                                parseAddresses(data);
                            } else if (data.flag == 103) {
                                if (data.array != null) {
                                    TunnelResponse resp = new TunnelResponse();

                                    try {
                                        SecureTools.ParseData parsedData = SecureTools.parseData(data.array);
                                        JSONObject json = new JSONObject(parsedData.secureLoad);
                                        resp.id = json.getString("i");
                                        resp.statusCode = json.getInt("c");
                                        resp.headers = json.optJSONObject("h");
                                        resp.body = parsedData.rsp;
                                        data.encryptFlag = json.optInt("s", -1);
                                        TunnelConnection2.this.listener.onResponse(resp);
                                        if (SecureProtocol.DataPacketType.isSecureException(data.encryptFlag)) {
                                            secureManager.handlerSecureProtocol(TunnelConnection2.this, data);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (data.flag == 69) {
                                if (!SecureTools.isEmpty(data.payload)) {
                                    SecureTools.ParseData parsedData = SecureTools.parseData(data.array);
                                    if (!SecureTools.isEmpty(parsedData.secureLoad)) {
                                        TunnelResponse resp = new TunnelResponse();

                                        try {
                                            JSONObject rspJSon = new JSONObject(new String(parsedData.secureLoad));
                                            if (!SecureTools.isEmpty(data.payload)) {
                                                JSONObject payload = new JSONObject(data.payload);
                                                if (payload.has("i")) {
                                                    resp.id = payload.getString("i");
                                                }
                                            }

                                            if (rspJSon.has("s")) {
                                                int errorflag = rspJSon.getInt("s");
                                                data.encryptFlag = errorflag;
                                                if (errorflag == SecureProtocol.DataPacketType.KEY_EXPIRED_RESPONSE.getType()) {
                                                    resp.statusCode = -140;
                                                } else if (errorflag == SecureProtocol.DataPacketType.TID_NOEXIST_RESPONSE.getType()) {
                                                    resp.statusCode = -141;
                                                } else if (errorflag == SecureProtocol.DataPacketType.KEY_NOEXIST_RESPONSE.getType()) {
                                                    resp.statusCode = -142;
                                                } else if (errorflag == SecureProtocol.DataPacketType.KEY_TIMEOUT_RESPONSE.getType()) {
                                                    resp.statusCode = -143;
                                                }

                                                if (!TextUtils.isEmpty(resp.id)) {
                                                    TunnelConnection2.this.listener.onResponse(resp);
                                                }

                                                secureManager.handlerSecureProtocol(TunnelConnection2.this, data);
                                                continue;
                                            }

                                            resp.statusCode = -144;
                                            TunnelConnection2.this.listener.onResponse(resp);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            } else if (data.flag == 151) {
                                // Flag 151 bodies are forwarded to the listener unparsed, as a
                                // message with what 4.
                                if (data.array != null) {
                                    Message msg = new Message();
                                    msg.what = 4;
                                    msg.obj = data.array;
                                    TunnelConnection2.this.listener.onMessage(TunnelConnection2.this, msg);
                                }
                            } else if (data.flag == 70) {
                                // Control frames are ignored unless tunnel control is enabled in
                                // the config. A missing sleep value "s" becomes 0 and a missing id
                                // "i" becomes null.
                                if (NetworkConfig.getInstance().tunnelControlEnabled) {
                                    try {
                                        JSONObject json = new JSONObject(new String(data.array));
                                        int sleepTime = json.optInt("s", 0);
                                        String idStr = json.optString("i", null);
                                        TunnelConnection2.this.listener.onControlMessage(TunnelConnection2.this, sleepTime, idStr);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (TunnelConnection2.this.listener.isLoggable()) {
                                TunnelConnection2.this.listener.log(TunnelConnection2.this + " " + "unsupported tunnel type " + data);
                            }
                        }
                    } catch (Exception e) {
                        String errorstr = Log.getStackTraceString(e);
                        if (TunnelConnection2.this.listener.isLoggable()) {
                            TunnelConnection2.this.listener.log(TunnelConnection2.this + " " + "recv error :" + errorstr);
                        }

                        NetworkLogger.log("recv error :" + errorstr, 4);
                        TunnelConnection2.this.lastException = e;
                        if (e instanceof IOException) {
                            TunnelConnection2.this.errorCode = -156;
                        }
                    } finally {
                        TunnelConnection2.this.close();
                    }

                }

                // Reads a JSON array of objects, each with host "s" and port "p", into socket
                // addresses. A malformed entry stops the parse and is only logged.
                private static void parseAddresses(SecureProtocolData data) {
                    if (!SecureTools.isEmpty(data.array)) {
                        SecureTools.ParseData parsedData = SecureTools.parseData(data.array);
                        if (!SecureTools.isEmpty(parsedData.secureLoad)) {
                            try {
                                JSONArray addrArray = new JSONArray(parsedData.secureLoad);
                                int size = addrArray.length();
                                SocketAddress[] addresses = new SocketAddress[size];

                                for (int i = 0; i < size; ++i) {
                                    JSONObject addrObj = addrArray.getJSONObject(i);
                                    InetSocketAddress addr = new InetSocketAddress(addrObj.getString("s"), addrObj.getInt("p"));
                                    addresses[i] = addr;
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }

                }
            }).start();
        }

    }

    @Override
    public boolean isSocketConnected() {
        // Needs a non-null socket.
        return this.socket.isConnected();
    }

    @Override
    public InetAddress getSecureSocketAddress() {
        // Returns the local address the socket is bound to, or null when no socket has been set.
        return this.socket != null ? this.socket.getLocalAddress() : null;
    }

    @Override
    public boolean writeSecure(SecureProtocolData dataPacket) {
        boolean result = false;

        try {
            sendData(dataPacket);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
            close();
        }

        return result;
    }

    @Override
    public void readSecure(SocketSecureCell securor) {

    }


}
