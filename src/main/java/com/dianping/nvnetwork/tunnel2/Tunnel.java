/*
 * Sends NVRequests over a single socket tunnel and turns the replies into NVResponses. execute
 * converts a request into a TunnelRequest, parks its subscriber in pending under the request id,
 * and sends it on the connection from open. onResponse, onSecureChannelUnavailable and onClosed
 * take the subscriber back out of pending and complete or fail it; a timeout or an unsubscribe
 * removes it too. open is synchronized and reuses the current connection until onClosed marks it
 * closed. The static state and the MessageBus traffic are shared by every instance, and onMessage
 * ignores every connection but the current one.
 */
package com.dianping.nvnetwork.tunnel2;

import android.content.Context;
import android.os.Message;

import com.dianping.nvnetwork.NVGlobal;
import com.dianping.nvnetwork.NVRequest;
import com.dianping.nvnetwork.NVResponse;
import com.dianping.nvnetwork.http.HttpBase;
import com.dianping.nvnetwork.tunnel.TunnelListener;
import com.dianping.nvnetwork.tunnel.TunnelRegisterInfo;
import com.dianping.nvnetwork.tunnel.TunnelRequest;
import com.dianping.nvnetwork.tunnel.TunnelResponse;
import com.dianping.nvnetwork.tunnel.impl.TunnelConnection2;
import com.dianping.nvnetwork.util.MessageBus;
import com.dianping.nvnetwork.util.NetLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Requests over the Dianping tunnel server (tunnel.example:8600), one TunnelConnection2 at a
 * time, opened when the Tunnel is made and again on demand. It also bridges the connection and shark push over MessageBus messages
 * tagged arg1 = 13579: connection up 10000, down -10000, pushed bytes 151; push asks with 150
 * (bytes to send) and 20000 (connect).
 */
public class Tunnel implements HttpBase, TunnelListener {
    static final String HOST = "tunnel.example";
    static final int PORT = 8600;
    /**
     * Marks bus messages for this bridge in both directions; the constructor's subscriber drops
     * any message whose arg1 differs.
     */
    private static final int TAG = 13579;

    /**
     * 10000 while a connection is up, -10000 otherwise.
     */
    public static volatile int state = -10000;

    /**
     * Assigned only inside open. It is volatile so the bus thread and connection callbacks see the
     * newest connection without taking the lock.
     */
    public volatile Connection connection;

    /**
     * Every path that completes or fails a subscriber first removes it, and only the path whose
     * remove returned it signals it, so two paths never signal the same subscriber.
     */
    private final ConcurrentHashMap<String, Subscriber<? super NVResponse>> pending =
            new ConcurrentHashMap<String, Subscriber<? super NVResponse>>();

    /**
     * A TunnelConnection2 with the kind of tunnel it is (2 = cip).
     */
    public static final class Connection extends TunnelConnection2 {
        public final int tunnelType = 2;
        /**
         * Set by onClosed; open never reuses a closed connection, and the bus handler never passes
         * messages to one.
         */
        volatile boolean closed;
    }

    public Tunnel(Context context) {
        // onBackpressureBuffer queues bursts instead of failing, and observeOn(io) keeps open's
        // blocking connect off the thread that posted.
        MessageBus.getInstance().toObservable(Message.class).onBackpressureBuffer()
                .observeOn(Schedulers.io()).subscribe(new Action1<Message>() {
            @Override
            public void call(Message msg) {
                if (msg.arg1 != TAG) {
                    return;
                }
                // A failed connect is only logged, and no reply is posted to the bus.
                if (msg.what == 20000) {
                    try {
                        open();
                    } catch (IOException e) {
                        NetLogger.log("tunnel connect failed: " + e);
                    }
                } else if (msg.what == 150) {
                    // When there is no open connection, the message is dropped.
                    Connection c = connection;
                    if (c != null && !c.closed) {
                        c.handleMessage(msg);
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
            }
        });
        // Connects in the background at construction, so the constructor never blocks on the
        // socket.
        new Thread("tunnel_open") {
            @Override
            public void run() {
                try {
                    open();
                } catch (IOException e) {
                    NetLogger.log("tunnel connect failed: " + e);
                }
            }
        }.start();
    }

    /**
     * Synchronized, so the startup thread, the bus and concurrent execute calls share one
     * connection rather than opening several.
     */
    synchronized Connection open() throws IOException {
        Connection c = connection;
        if (c != null && !c.closed) {
            return c;
        }
        Socket socket = new Socket();
        // If connect throws, connection is not touched and keeps its previous value.
        socket.connect(new InetSocketAddress(HOST, PORT), NVGlobal.getDefaultTimeout());
        c = new Connection();
        c.setSocket(socket);
        c.setListener(this);
        // Published before connect and startReceiving, so events the new connection reports from
        // then on pass the tunnel == connection checks in onMessage and onClosed.
        connection = c;
        c.connect();
        c.startReceiving();
        return c;
    }

    @Override
    public Observable<NVResponse> execute(final NVRequest request) {
        int timeout = request.connectTimeout > 0 ? request.connectTimeout : NVGlobal.getDefaultTimeout();
        // subscribeOn(io) moves the body read and the blocking open off the caller's thread.
        // timeout fails the Observable with a TimeoutException after timeout ms; a connectTimeout
        // of 0 or less uses the global default.
        return Observable.create(new Observable.OnSubscribe<NVResponse>() {
            @Override
            public void call(Subscriber<? super NVResponse> subscriber) {
                try {
                    TunnelRequest req = new TunnelRequest();
                    req.id = request.getRequestId();
                    req.method = request.method;
                    req.url = request.url;
                    req.headers = request.headers == null ? null : new JSONObject(request.headers);
                    // The raw connectTimeout is passed on as it is, including 0.
                    req.timeout = request.connectTimeout;
                    if (request.body != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int n;
                        // Drains the body stream into memory and stops at the first read that
                        // returns 0 or -1.
                        while ((n = request.body.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                        req.body = out.toByteArray();
                    }
                    // Registered before sending, so a response that arrives right away still finds
                    // its subscriber.
                    pending.put(req.id, subscriber);
                    open().sendRequest(req);
                } catch (Exception e) {
                    // A failure in building, connecting or sending removes the entry and reports
                    // the error straight to the subscriber.
                    pending.remove(request.getRequestId());
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).timeout(timeout, TimeUnit.MILLISECONDS)
                .doOnUnsubscribe(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        // Runs on completion, error, timeout or the caller's unsubscribe, so the
                        // entry never outlives the Observable. Removing an id that is already gone
                        // does nothing.
                        pending.remove(request.getRequestId());
                    }
                });
    }

    @Override
    public void onResponse(TunnelResponse response) {
        // A null id would make ConcurrentHashMap.remove throw, so it is treated as unmatched.
        // Replies that arrive after a timeout also find nothing and are dropped.
        Subscriber<? super NVResponse> subscriber = response.id == null ? null : pending.remove(response.id);
        if (subscriber == null) {
            return;
        }
        NVResponse.ResponseBuilder builder = new NVResponse.ResponseBuilder();
        builder.statusCode = response.statusCode;
        builder.body = response.body;
        // For example, 204 / 100 = 2 counts as success, while 302 / 100 = 3 does not.
        builder.success = response.statusCode / 100 == 2;
        if (response.headers != null) {
            builder.headers = new HashMap<String, String>();
            for (Iterator<String> keys = response.headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns header values that are not strings into their text.
                builder.headers.put(key, response.headers.optString(key));
            }
        }
        subscriber.onNext(builder.build());
        subscriber.onCompleted();
    }

    @Override
    public void onSecureChannelUnavailable(String requestId) {
        Subscriber<? super NVResponse> subscriber = pending.remove(requestId);
        if (subscriber != null) {
            subscriber.onError(new IOException("secure channel unavailable"));
        }
    }

    @Override
    public void onClosed(com.dianping.nvnetwork.tunnel.Tunnel tunnel, int errorCode) {
        // Marked on every close, so the next open call makes a fresh connection.
        if (tunnel instanceof Connection) {
            ((Connection) tunnel).closed = true;
        }
        // Only the current connection's close fails pending requests. ConcurrentHashMap allows
        // removal while iterating, and the remove check skips entries another path took first.
        if (tunnel == connection) {
            for (Map.Entry<String, Subscriber<? super NVResponse>> e : pending.entrySet()) {
                if (pending.remove(e.getKey()) != null) {
                    e.getValue().onError(new IOException("tunnel closed: " + errorCode));
                }
            }
        }
    }

    @Override
    public void onMessage(com.dianping.nvnetwork.tunnel.Tunnel tunnel, Message msg) {
        if (tunnel != connection) {
            return;
        }
        Message out = new Message();
        out.arg1 = TAG;
        if (msg.what == 1) {
            // 1 and 2 also update the static state that PushConfig.getTunnelState reads; 4
            // forwards the pushed bytes unchanged as 151.
            state = out.what = 10000;
        } else if (msg.what == 2) {
            state = out.what = -10000;
        } else if (msg.what == 4) {
            out.what = 151;
            out.obj = msg.obj;
        } else {
            // Any other what value is not forwarded.
            return;
        }
        MessageBus.getInstance().post(out);
    }

    @Override
    public void onRegistered(TunnelRegisterInfo info) {
        NetLogger.log("tunnel registered, wl=" + info.whiteList + ", bl=" + info.blackList);
    }

    @Override
    public void onControlMessage(com.dianping.nvnetwork.tunnel.Tunnel tunnel, int sleepTime, String id) {
        NetLogger.log("tunnel control: sleep " + sleepTime + " id " + id);
    }

    @Override
    public boolean isLoggable() {
        // Connection logging follows NVGlobal's debug mode.
        return NVGlobal.isDebugMode();
    }

    @Override
    public void log(String msg) {
        NetLogger.log(msg);
    }
}
