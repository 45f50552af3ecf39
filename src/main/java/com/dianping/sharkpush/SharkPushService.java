/*
 * Keeps one push session alive over a shared tunnel and routes incoming push messages to
 * subscribers by command name. Outgoing frames and incoming tunnel data both travel as Message
 * objects on MessageBus; a frame is a header byte 3, a packet type byte and a JSON or binary body.
 * The session first registers a push token, then batches command registrations and
 * unregistrations, sends periodic heartbeats and answers each push with feedback. registerState,
 * the command states and the listener lists are shared between the MessageBus subscriber thread,
 * the background-looper handler and callers of addListener and removeListener. Retries, heartbeats
 * and timeouts are all messages or runnables on that one handler.
 */
package com.dianping.sharkpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dianping.networklog.NetworkLogger;
import com.dianping.nvnetwork.NVGlobal;
import com.dianping.nvnetwork.NetworkConfig;
import com.dianping.nvnetwork.util.BackgroundLooper;
import com.dianping.nvnetwork.util.DeviceInfo;
import com.dianping.nvnetwork.util.MessageBus;
import com.dianping.nvnetwork.util.NetLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SharkPushService {
    /**
     * Created lazily by getInstance with double-checked locking; volatile so another thread never
     * sees a partly built instance.
     */
    private static volatile SharkPushService instance = null;

    /**
     * SharedPreferences key for the last token granted by the server, so a restart can send it
     * back in the next registration.
     */
    private static final String SPKEY_PUSHTOKEN = "spushtoken";

    /**
     * Channel mode reported to the server; mode events 10001 and 10002 overwrite it. Only 10001 is
     * sent as 1, and every other value, including the starting 10003, is sent as 0. Being static,
     * it is shared by all callers.
     */
    private static int channelMode = 10003;

    /**
     * Mode last sent to the server. It is set when a registration or switch is sent and reset to
     * 10003 when the tunnel breaks. After a login it is compared with channelMode to send a switch
     * missed while registering.
     */
    private static int lastChannelMode = channelMode;

    private DeviceInfo networkInfo;

    private long registerStartTime;

    /**
     * Milliseconds to wait for a token or command response. It starts at 30000 and is replaced by
     * the server's "o" value in seconds after each successful login.
     */
    private int registerTimeout = 30000;

    /**
     * Milliseconds between heartbeats. It is 300000 until a login answer supplies "h" seconds,
     * which defaults to 30, so a login without "h" gives 30000.
     */
    private int heartbeatInterval = 300000;

    /**
     * Command requests still waiting for a response, keyed by the id sent as "i". An entry leaves
     * either when its response arrives or when its PendingCommand timer fires.
     */
    private ConcurrentHashMap<Integer, PendingCommand> pendingCommands = new ConcurrentHashMap<Integer, PendingCommand>();

    /**
     * 0 is idle or failed and 1 is a token request in flight. 2 is logged in, which is what
     * loggedIn checks and what gates heartbeats and immediate command sends. 3 is set after the
     * server reports status -3 or sends packet 15.
     */
    int registerState = 0;

    /**
     * Ids of the last 50 delivered push messages, oldest first, used to drop redelivered
     * duplicates.
     */
    private final ArrayBlockingQueue<Long> recentMsgIds;

    /**
     * Subscribers per command name, held in CopyOnWriteArrayList so delivery can iterate while
     * other threads add or remove.
     */
    ConcurrentHashMap<String, List<PushSubscriber>> listenersByCmd;

    /**
     * Server-side registration state per remote command; local subscribers never create entries
     * here.
     */
    ConcurrentHashMap<String, CommandState> cmdStates;

    /**
     * Epoch milliseconds until which isUnavailable reports true after a server error packet; 0
     * means no block is in force.
     */
    private long serverBlockedUntil = 0;

    /**
     * Used by runOnMainThread for subscribers that asked for main-thread callbacks.
     */
    private final Handler mainHandler;

    /**
     * Runs every timer of the service on the background looper: heartbeats, connection retries,
     * token timeouts, subscriber timeouts, the blocked-server retry and PendingCommand timeouts.
     */
    final Handler handler;

    private SharedPreferences prefs;

    private String pushToken;

    private String unionId;

    /**
     * True between a tunnel-ready event (type 10000) and a tunnel-broken event (type -10000);
     * gates token retries and the reconnect loop.
     */
    private boolean tunnelReady;

    private SharkPushService() {
        // Capacity 50 matches the size check in handlePushMessage, which polls first so there is
        // room before each offer.
        recentMsgIds = new ArrayBlockingQueue<Long>(50);
        listenersByCmd = new ConcurrentHashMap<String, List<PushSubscriber>>();
        cmdStates = new ConcurrentHashMap<String, CommandState>();
        mainHandler = new Handler(Looper.getMainLooper());
        handler = new Handler(BackgroundLooper.getLooper()) {
            @Override
            public final void handleMessage(final Message msg) {
                super.handleMessage(msg);
                // A heartbeat is sent only while logged in and not blocked, but the cycle is
                // always rescheduled. It therefore keeps running through logged-out periods and
                // resumes sending once the state returns to 2.
                if (msg.what == HEART_BEAT) {
                    if (registerState == 2) {
                        if (!isUnavailable()) {
                            logDebug("sharkpush", "%%%%heartbeat%%%%  cmd");
                            final JSONObject json = new JSONObject();
                            try {
                                // The heartbeat body holds a fresh id, the user id, the app id, a
                                // fixed "o" of 1 and the app name, and is sent as packet type 7.
                                json.put("i", PushBytes.nextId());
                                json.put("u", unionId);
                                json.put("p", NVGlobal.getAppId());
                                json.put("o", 1);
                                json.put("a", NVGlobal.getAppName());
                                sendPacket((byte) 7, json.toString().getBytes());
                                logDebug("sharkpush", "send heartbeat");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    handler.sendEmptyMessageDelayed(HEART_BEAT, heartbeatInterval);
                } else if (msg.what == PUSH_TIMEOUT) {
                    logDebug("sharkpush", "push timeout.");
                    final PushSubscriber subscriber = (PushSubscriber) msg.obj;
                    if (subscriber.mainThread) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public final void run() {
                                subscriber.callback.onError(subscriber.cmd, -1002, "push timeout.");
                            }
                        });
                    } else {
                        subscriber.callback.onError(subscriber.cmd, -1002, "push timeout.");
                    }
                    removeListener(subscriber);
                } else if (msg.what == REG_TOKEN_TIMEOUT) {
                    registerState = 0;
                    logDebug("sharkpush", "register pushtoken timeout.");
                    reportStat("sharkpush/login", -200,
                            (int) (System.currentTimeMillis() - registerStartTime));
                    if (tunnelReady && !isUnavailable()) {
                        registerPushToken();
                    }
                } else if (msg.what == CHECK_CONNECT_AND_RETRY) {
                    if (!tunnelReady && 10001 == channelMode) {
                        sendTunnelRequest();
                        final int val = msg.arg1;
                        final int count = msg.arg2;
                        int next = val + count;
                        if (next > 30) {
                            next = 30;
                        }
                        NetLogger.log("sharkpush", "check connect and retry after " + next + "s.");
                        handler.sendMessageDelayed(handler.obtainMessage(CHECK_CONNECT_AND_RETRY, count, next), 1000 * next);
                    } else {
                        // Clears any queued tick so the loop ends here.
                        handler.removeMessages(CHECK_CONNECT_AND_RETRY);
                    }
                } else if (msg.what == SERVER_BLOCKED_RETRY) {
                    if (!isUnavailable()) {
                        logDebug("sharkpush", "%%%%heartbeat%%%%  cmd");
                        final JSONObject json = new JSONObject();
                        try {
                            json.put("i", PushBytes.nextId());
                            json.put("u", unionId);
                            json.put("p", NVGlobal.getAppId());
                            json.put("o", 1);
                            json.put("a", NVGlobal.getAppName());
                            sendPacket((byte) 7, json.toString().getBytes());
                            logDebug("sharkpush", "send heartbeat");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    handler.sendEmptyMessageDelayed(HEART_BEAT, heartbeatInterval);
                }
            }
        };
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = NVGlobal.getContext().getSharedPreferences("shark_push", 0);
        // Empty when no token has been stored; registerPushToken then omits "t".
        pushToken = prefs.getString(SPKEY_PUSHTOKEN, "");
        unionId = NVGlobal.getUserId();
        // Tunnel state 10000 is the same value the MessageBus handler treats as tunnel ready.
        tunnelReady = (PushConfig.getTunnelState() == 10000);
        if (tunnelReady) {
            registerPushToken();
            // Reports 200 when the tunnel was already up at construction; a later ready event
            // while already ready reports 201.
            reportStat("sharkpush/tunnelalready", 200, 0);
        } else {
            // The tunnel is not up yet, so the reconnect loop starts at its first step, (0, 1).
            handler.sendMessage(handler.obtainMessage(CHECK_CONNECT_AND_RETRY, 0, 1));
        }
        // Tunnel events are buffered under backpressure and observed on an io scheduler thread;
        // errors from the stream are ignored. Only messages whose arg1 is 13579, the same value
        // sendPacket puts on outgoing frames, are handled.
        MessageBus.getInstance().toObservable(Message.class).onBackpressureBuffer().observeOn(rx.schedulers.Schedulers.io()).subscribe(new rx.functions.Action1<Message>() {
            @Override
            public final void call(final Message msg) {
                int type = msg.what;
                if (msg.arg1 != 13579) {
                    logDebug("sharkpush", "unknown type.");
                    return;
                }
                byte[] bytes;
                // Tunnel up: the token is registered, which also sends queued commands after
                // login, and the reconnect loop stops.
                if (type == 10000) {
                    if (tunnelReady) {
                        reportStat("sharkpush/tunnelalready", 201, 0);
                    }
                    logDebug("sharkpush", "tunnel ready");
                    tunnelReady = true;
                    registerPushToken();
                    handler.removeMessages(CHECK_CONNECT_AND_RETRY);
                } else if (type == -10000) {
                    if (tunnelReady) {
                        logDebug("sharkpush", "tunnel broke.");
                        tunnelReady = false;
                        syncCommandStates();
                        handler.removeMessages(CHECK_CONNECT_AND_RETRY);
                        handler.sendMessage(handler.obtainMessage(CHECK_CONNECT_AND_RETRY, 0, 1));
                    }
                    lastChannelMode = 10003;
                    registerState = 0;
                } else if (type == 151) {
                    try {
                        bytes = (byte[]) msg.obj;
                        handleTunnelData(bytes);
                    } catch (Exception e) {
                        logDebug("sharkpush", "read bytes error:" + e.getMessage());
                        e.printStackTrace();
                    }
                } else if (type == 10002) {
                    if (channelMode != 10002) {
                        channelMode = 10002;
                        if (registerState == 2) {
                            sendChannelSwitch();
                        }
                    }
                } else if (type == 10001) {
                    if (channelMode != 10001) {
                        channelMode = 10001;
                        if (registerState == 2) {
                            sendChannelSwitch();
                        }
                    }
                }
            }
        }, new rx.functions.Action1<Throwable>() {
            @Override
            public final void call(final Throwable throwable) {
            }
        });
        try {
            IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            ConnectivityReceiver connReceiver = new SharkPushService.ConnectivityReceiver();
            NVGlobal.getContext().registerReceiver(connReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the heartbeat cycle; the first beat runs after heartbeatInterval, which is 300000
        // ms unless a login has already replaced it.
        handler.sendEmptyMessageDelayed(HEART_BEAT, heartbeatInterval);
    }

    /**
     * Dispatches one incoming frame on its type byte at index 1; the body starts at index 2.
     * Frames shorter than 2 bytes are ignored, and any exception is printed and swallowed. Types
     * 4, 5 and 15 go to their own handlers, while 2, 8, 9 and 14 are handled inline.
     */
    private void handleTunnelData(byte[] bytes) {
        if ((bytes != null) && (bytes.length >= 2)) {
            try {
                byte cmd = bytes[1];

                // Token response. The timeout is cancelled first so it cannot reset registerState
                // after this answer.
                if (cmd == 2) {
                    handler.removeMessages(REG_TOKEN_TIMEOUT);
                    String body = new String(bytes, 2, bytes.length - 2);
                    int timecost = (int) (System.currentTimeMillis() - registerStartTime);
                    try {
                        JSONObject json = new JSONObject(body);
                        int status = json.optInt("s", 1);
                        //success
                        if (status == 0) {
                            // On success the new token is kept in memory and stored. Heartbeat and
                            // request timeouts come from "h" and "o" in seconds, and an "o" of 0
                            // or less becomes 5, i.e. 5000 ms.
                            pushToken = json.optString("t");
                            logDebug("sharkpush", "register pushtoken success:" + pushToken);
                            prefs.edit()
                                    .putString(SPKEY_PUSHTOKEN, pushToken)
                                    .apply();
                            heartbeatInterval = json.optInt("h", 30) * 1000;
                            json.optLong("e");
                            int serverTimeout = json.optInt("o", 30);
                            if (serverTimeout <= 0) {
                                serverTimeout = 5;
                            }
                            registerTimeout = serverTimeout * 1000;
                            // Logged in: each waiting or failed command moves to its in-flight
                            // state and joins one '|'-joined batch per action. For example, a and
                            // b in WAIT_REGISTER plus c in UNREGISTER_FAILED give one register
                            // request "a|b" with action 1 and one unregister request "c" with
                            // action 0.
                            registerState = 2;
                            Collection<SharkPushService.CommandState> cmds = cmdStates.values();
                            StringBuilder registers = new StringBuilder();
                            StringBuilder unregisters = new StringBuilder();
                            boolean noReg = true;
                            boolean noUnreg = true;
                            for (SharkPushService.CommandState cmdState : cmds) {
                                if (cmdState.state == RegisterStatus.WAIT_REGISTER ||
                                        cmdState.state == RegisterStatus.REGISTER_FAILED) {
                                    cmdState.state = RegisterStatus.REGISTERING;
                                    if (noReg) {
                                        noReg = false;
                                    } else {
                                        registers.append("|");
                                    }
                                    registers.append(cmdState.cmdName);
                                }
                                if (cmdState.state == RegisterStatus.WAIT_UNREGISTER || cmdState.state == RegisterStatus.UNREGISTER_FAILED) {
                                    cmdState.state = RegisterStatus.UNREGISTERING;
                                    if (noUnreg) {
                                        noUnreg = false;
                                    } else {
                                        unregisters.append("|");
                                    }
                                    unregisters.append(cmdState.cmdName);
                                }
                            }
                            String regStr = registers.toString();
                            if (!TextUtils.isEmpty(regStr)) {
                                sendRegisterCommand(regStr, 1);
                            }
                            String unregStr = unregisters.toString();
                            if (!TextUtils.isEmpty(unregStr)) {
                                sendRegisterCommand(unregStr, 0);
                            }
                            reportStat("sharkpush/login", 200, timecost);
                            // A mode event that arrived while registration was in flight was not
                            // sent, because the state was not 2. Comparing with the mode recorded
                            // at registration catches it.
                            if (channelMode != lastChannelMode) {
                                sendChannelSwitch();
                            }
                        } else {
                            // Status -3 leaves the service in state 3. Any other failure returns
                            // to 0, so a later registerPushToken call is not blocked by the
                            // in-flight check. The status is reported offset by -100, so -1
                            // becomes -101.
                            if (status == -3) {
                                registerState = 3;
                            } else {
                                registerState = 0;
                            }
                            String errorMsg = json.optString("e");
                            logDebug("sharkpush", "register pushtoken error:" + errorMsg);
                            reportStatWithExtra("sharkpush/login", status - 100, "error:" + errorMsg, timecost);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unparseable body is reported as -100 with the stack trace.
                        reportStatWithExtra("sharkpush/login", -100, "error:" + stackTraceOf(e), timecost);
                    }
                } else if (cmd == 4) {
                    handleRegisterResponse(bytes);
                } else if (cmd == 5) {
                    handlePushMessage(bytes);
                } else if (cmd == 8) {
                    String body = new String(bytes, 2, bytes.length - 2);
                    try {
                        JSONObject json = new JSONObject(body);
                        int status = json.optInt("s", 1);
                        logDebug("sharkpush", "receive heartbeat :" + body);
                        if (status != 0) {
                            logDebug("sharkpush", "heartbeat error code:" + status + " msg:" + json.optString("errormsg"));
                            if (status == -1) {
                                registerPushToken();
                            } else if (status == -3) {
                                registerState = 3;
                            }
                        } else {
                            registerState = 2;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (cmd == 9) {
                    String body = new String(bytes, 2, bytes.length - 2);
                    logDebug("sharkpush", "receive server sniffing :" + body);

                    JSONObject json = null;
                    try {
                        json = new JSONObject(body);
                        int id = json.optInt("i");
                        if (!isUnavailable()) {
                            logDebug("sharkpush", "%%%%replyServerSniffing%%%%  id" + id);
                            json = new JSONObject();
                            try {
                                json.put("i", id);
                                sendPacket((byte) 10, json.toString().getBytes());
                                logDebug("sharkpush", "replyServerSniffing");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (cmd == 14) {
                    String body = new String(bytes, 2, bytes.length - 2);
                    logDebug("sharkpush", "receive activity status : " + body);
                } else if (cmd == 15) {
                    handleServerError(bytes);
                } else {
                    logDebug("sharkpush", "unknown cmd:" + cmd);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the current mode as "c" (1 for 10001, else 0) in packet type 13. It records the mode
     * in lastChannelMode only after the packet was built and posted.
     */
    private void sendChannelSwitch() {
        if (!isUnavailable()) {
            try {
                JSONObject json = new JSONObject();
                json.put("i", PushBytes.nextId());
                int mode = 0;
                if (channelMode == 10001) {
                    mode = 1;
                }
                json.put("c", mode);
                json.put("f", 1);
                sendPacket((byte) 13, json.toString().getBytes());
                lastChannelMode = channelMode;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recomputes each command state from its first subscriber so the next login resends what is
     * needed. A command whose first subscriber is local becomes REGISTER_SUCCESS, one in an
     * unregister state returns to WAIT_UNREGISTER, and the rest become WAIT_REGISTER. Commands
     * with no subscribers keep their state.
     */
    private void syncCommandStates() {
        for (SharkPushService.CommandState cmd : cmdStates.values()) {
            List<PushSubscriber> subscribers = listenersByCmd.get(cmd.cmdName);
            if (subscribers != null) {
                Iterator<PushSubscriber> iterator = subscribers.iterator();
                if (iterator.hasNext()) {
                    if (iterator.next().local) {
                        cmd.state = RegisterStatus.REGISTER_SUCCESS;
                    } else if (cmd.needsUnregister()) {
                        cmd.state = RegisterStatus.WAIT_UNREGISTER;
                    } else {
                        cmd.state = RegisterStatus.WAIT_REGISTER;
                    }
                }
            }
        }
    }

    /**
     * Sends the token registration as packet type 1. It is synchronized and sets state 1 inside,
     * so two concurrent calls cannot both pass the in-flight check. It does nothing while
     * unavailable, without a user id, or while a registration is already in flight.
     */
    private synchronized void registerPushToken() {
        if (!isUnavailable()) {
            if (TextUtils.isEmpty(unionId)) {
                logDebug("sharkpush", "%%%%registerPushToken  unionid is empty!!%%%%");
                return;
            }
            if (registerState == 1) {
                return;
            }
            // Resets command states before logging in, so the success handler batches every
            // command that still needs a server call.
            syncCommandStates();
            registerStartTime = System.currentTimeMillis();
            logDebug("sharkpush", "%%%%registerPushToken%%%%");
            if (networkInfo == null) {
                networkInfo = new DeviceInfo(NVGlobal.getContext());
            }
            JSONObject json = new JSONObject();
            try {
                json.putOpt("i", PushBytes.nextId());
                json.putOpt("v", "2.0");
                if (!TextUtils.isEmpty(pushToken)) {
                    json.putOpt("t", pushToken);
                }
                int mode = 0;
                if (channelMode == 10001) {
                    mode = 1;
                }
                // The mode recorded here is what the success handler compares against to detect a
                // change during registration.
                lastChannelMode = channelMode;
                json.putOpt("f", mode);
                json.putOpt("p", NVGlobal.getAppId());
                json.putOpt("u", unionId);
                json.putOpt("n", networkInfo.getNetworkInfo());
                json.putOpt("o", 1);
                json.putOpt("a", NVGlobal.getAppName());
                // State 1 and the timeout are set only after the frame is posted. The new timeout
                // replaces any earlier one, so only one is pending.
                sendPacket((byte) 1, json.toString().getBytes());
                registerState = 1;
                handler.removeMessages(REG_TOKEN_TIMEOUT);
                handler.sendEmptyMessageDelayed(REG_TOKEN_TIMEOUT, registerTimeout);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one register (action 1) or unregister (action 0) request as packet type 3, for a
     * single command or a '|'-joined batch. The request is tracked under a fresh id, and its
     * PendingCommand runs after registerTimeout unless a response removes it first.
     */
    final void sendRegisterCommand(String cmd, int action) {
        if (!isUnavailable()) {
            logDebug("sharkpush", "%%%%registerPushCmd%%%%  cmd::" + cmd + "  action:" + action);
            PendingCommand command = new SharkPushService.PendingCommand(cmd, PushBytes.nextId(), action);
            pendingCommands.put(command.id, command);
            JSONObject json = new JSONObject();
            try {
                json.put("i", command.id);
                json.put("a", action);
                json.put("c", cmd);
                sendPacket((byte) 3, json.toString().getBytes());
                handler.postDelayed(command, registerTimeout);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Byte 0 is 3, byte 1 is the packet type and the body follows; a null body gives a 2-byte
     * frame. The frame is handed to MessageBus as what 150 with arg1 13579.
     */
    private static void sendPacket(byte command, byte[] data) {
        byte[] frame = new byte[data != null ? data.length + 2 : 2];
        frame[0] = 3;
        frame[1] = command;
        if (data != null) {
            System.arraycopy(data, 0, frame, 2, data.length);
        }
        Message msg = new Message();
        msg.what = 150;
        msg.obj = frame;
        msg.arg1 = 13579;
        MessageBus.getInstance().post(msg);
    }

    /**
     * Matches a command response to its pending request by "i" and cancels that request's timer.
     * Responses with an unknown or already timed-out id are ignored. "c" holds a JSON object
     * string of per-command codes, which is parsed a second time.
     */
    private void handleRegisterResponse(byte[] bs) {
        String body = new String(bs, 2, bs.length - 2);
        try {
            JSONObject json = new JSONObject(body);
            int id = json.optInt("i");
            String codesJson = json.optString("c", "{}");
            JSONObject codes = new JSONObject(codesJson);
            SharkPushService.PendingCommand command = pendingCommands.remove(id);
            if (command != null) {
                int timecost = (int) (System.currentTimeMillis() - command.startTime);
                handler.removeCallbacks(command);
                int status = json.optInt("s", 1);
                // The stat code is 200 on success and status minus 100 otherwise, so -5 is
                // reported as -105.
                int stat = status == 0 ? 200 : status - 100;
                String extra = "command:" + command.cmd + " action:" + command.action;
                if (status != 0) {
                    extra += " error:" + json.optString("e");
                }
                reportStatWithExtra("sharkpush/register", stat, extra, timecost);
                // Batches are split back into names; '|' is escaped because split takes a regular
                // expression.
                String[] cmds = command.cmd.split("\\|");
                if (command.action == 1) {
                    logDebug("sharkpush", "register command:" + command.cmd + "  statuscode:" + status);
                    for (String cmd : cmds) {
                        SharkPushService.CommandState cmdState = cmdStates.get(cmd);
                        // A command whose last subscriber left during the request is now in an
                        // unregister state. It is skipped, so a late register answer cannot
                        // overwrite it.
                        if (cmdState != null && !cmdState.needsUnregister()) {
                            if (status == 0) {
                                registerState = 2;
                                // A command missing from the per-command codes counts as code -9
                                // and is treated as a failure.
                                int code = codes.optInt(cmd, -9);
                                if (code == 0) {
                                    cmdState.state = RegisterStatus.REGISTER_SUCCESS;
                                } else {
                                    cmdState.state = RegisterStatus.REGISTER_FAILED;
                                    notifyError(cmd, -1001, "register push failed: code:" + code);
                                }
                            } else if (status == -1) {
                                cmdState.state = RegisterStatus.REGISTER_FAILED;
                                registerPushToken();
                            } else if (status == -2) {
                                cmdState.state = RegisterStatus.REGISTER_FAILED;
                                registerPushToken();
                            } else if (status == -3) {
                                cmdState.state = RegisterStatus.REGISTER_FAILED;
                                registerState = 3;
                                notifyError(cmd, -1003, "Server connection unknown error, retrying");
                            } else if (status == -5) {
                                cmdState.state = RegisterStatus.REGISTER_FAILED;
                                notifyError(cmd, -1001, "register push failed:" + json.optString("e"));
                            } else {
                                cmdState.state = RegisterStatus.REGISTER_FAILED;
                                notifyError(cmd, -1004, "Unknown error, retrying");
                            }
                        }
                    }
                } else {
                    // Only commands still in an unregister state are handled, so a command
                    // re-subscribed meanwhile is left alone. Success with code 0 drops the state
                    // entry entirely.
                    logDebug("sharkpush", "unregister command success:" + command.cmd);
                    for (String cmd : cmds) {
                        SharkPushService.CommandState cmdState = cmdStates.get(cmd);
                        if (cmdState != null && cmdState.needsUnregister()) {
                            if (status == 0) {
                                registerState = 2;
                                int code = codes.optInt(cmd, -9);
                                if (code == 0) {
                                    cmdStates.remove(cmd);
                                } else {
                                    cmdState.state = RegisterStatus.UNREGISTER_FAILED;
                                }
                            } else if (status == -1) {
                                cmdState.state = RegisterStatus.UNREGISTER_FAILED;
                                registerPushToken();
                            } else if (status == -2) {
                                cmdState.state = RegisterStatus.UNREGISTER_FAILED;
                                registerPushToken();
                            } else if (status == -3) {
                                cmdState.state = RegisterStatus.UNREGISTER_FAILED;
                                registerState = 3;
                            } else {
                                cmdState.state = RegisterStatus.UNREGISTER_FAILED;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            reportStatWithExtra("sharkpush/register", -100, stackTraceOf(e), 0);
        }
    }

    /**
     * Bytes 2-3 hold a checksum, 4-11 the message id and byte 12 the name length n. Then come the
     * name, 8 unread bytes, an 8-byte expiry in epoch milliseconds, a 2-byte content length and
     * the content. For a 3-byte name the expiry sits at 24-31, the length at 32-33 and the content
     * starts at 34.
     */
    private void handlePushMessage(byte[] bs) {
        byte[] checkBuffer = new byte[2];
        System.arraycopy(bs, 2, checkBuffer, 0, 2);
        char checkValue = PushBytes.bytesToChar(checkBuffer);
        byte[] pushMsgIdBuffer = new byte[8];
        System.arraycopy(bs, 4, pushMsgIdBuffer, 0, 8);
        long pushMsgId = PushBytes.bytesToLong(pushMsgIdBuffer);
        int cmdBufferLen = bs[12];
        byte[] cmdBuffer = new byte[cmdBufferLen];
        System.arraycopy(bs, 13, cmdBuffer, 0, cmdBufferLen);
        String cmd = new String(cmdBuffer);
        logDebug("sharkpush", "receive push message:" + pushMsgId + "  " + cmd);
        NetworkLogger.log("receive push message:" + pushMsgId + "  " + cmd, 4);

        // Feedback status is -2 for a checksum that does not match the stored token (which also
        // triggers re-registration), -4 for a duplicate id, -1 for no subscriber, -3 for expired
        // and 0 for delivered. Checks run in that order and stop at the first that applies.
        int status;
        if (checkValue != PushBytes.checksum(pushToken)) {
            status = -2;
            registerPushToken();
        } else if (recentMsgIds.contains(pushMsgId)) {
            status = -4;
        } else {
            List<PushSubscriber> subscribers = listenersByCmd.get(cmd);
            if (subscribers == null || subscribers.size() <= 0) {
                status = -1;
            } else {
                byte[] expiryBuffer = new byte[8];
                int offset = 13 + cmdBufferLen + 8;
                System.arraycopy(bs, offset, expiryBuffer, 0, 8);
                long expiration = PushBytes.bytesToLong(expiryBuffer);
                if (System.currentTimeMillis() > expiration) {
                    status = -3;
                } else {
                    byte[] contentLen = new byte[2];
                    offset += 8;
                    System.arraycopy(bs, offset, contentLen, 0, 2);
                    char contentLenShort = PushBytes.bytesToChar(contentLen);
                    final byte[] content = new byte[contentLenShort];
                    offset += 2;
                    System.arraycopy(bs, offset, content, 0, contentLenShort);
                    status = 0;
                    List<PushSubscriber> clearSubs = new ArrayList<PushSubscriber>();
                    // Subscribers with a positive timeout are one-shot. They are collected and
                    // removed after the loop, which cancels their timeout and may unregister the
                    // command.
                    for (final PushSubscriber subscriber : subscribers) {
                        if (subscriber.mainThread) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public final void run() {
                                    subscriber.callback.onReceive(subscriber.cmd, content);
                                }
                            });
                        } else {
                            subscriber.callback.onReceive(subscriber.cmd, content);
                        }
                        if (subscriber.timeout > 0) {
                            clearSubs.add(subscriber);
                        }
                    }
                    for (PushSubscriber sub : clearSubs) {
                        removeListener(sub);
                    }
                    // Only delivered ids are remembered; when 50 are held the oldest is dropped
                    // first.
                    if (recentMsgIds.size() >= 50) {
                        recentMsgIds.poll();
                    }
                    recentMsgIds.offer(pushMsgId);
                }
            }
        }
        // Feedback, packet type 6, is sent for every outcome, not only delivery, unless the
        // service is unavailable.
        if (!isUnavailable()) {
            logDebug("sharkpush", "%%%%pushFeedback%%%%  cmd:" + cmd + "  pushMsgId:" + pushMsgId);
            JSONObject json = new JSONObject();
            try {
                json.put("p", pushMsgId);
                json.put("c", cmd);
                json.put("s", status);
                sendPacket((byte) 6, json.toString().getBytes());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first call builds the service, which reads preferences, subscribes to MessageBus,
     * registers a receiver and starts timers. NVGlobal must already hold a context by then.
     */
    public static SharkPushService getInstance() {
        if (instance == null) {
            synchronized (SharkPushService.class) {
                if (instance == null) {
                    instance = new SharkPushService();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the instance without creating it, so the result is false before the first getInstance
     * call.
     */
    static boolean loggedIn() {
        SharkPushService service = instance;
        return service != null && service.registerState == 2;
    }

    /**
     * Subscribes to a command. The first remote subscriber of a command registers it with the
     * server, at once when logged in, else with the batch after the next login.
     */
    public final void addListener(PushSubscriber subscriber) {
        List<PushSubscriber> subscribers = listenersByCmd.get(subscriber.cmd);
        if (subscribers == null) {
            subscribers = new CopyOnWriteArrayList<PushSubscriber>();
            listenersByCmd.put(subscriber.cmd, subscribers);
        }
        subscribers.add(subscriber);
        // Arms the timeout that delivers -1002 and removes the subscriber. The message carries the
        // subscriber as obj so removeListener can cancel just this one.
        if (subscriber.timeout > 0) {
            handler.sendMessageDelayed(handler.obtainMessage(PUSH_TIMEOUT, subscriber), subscriber.timeout);
        }
        // Local subscribers only receive pushes; no server registration is made for them.
        if (subscriber.local) {
            return;
        }
        SharkPushService.CommandState cmdState = cmdStates.get(subscriber.cmd);
        if (cmdState == null) {
            cmdState = new SharkPushService.CommandState();
            cmdState.cmdName = subscriber.cmd;
            cmdStates.put(subscriber.cmd, cmdState);
        } else if (cmdState.state == RegisterStatus.REGISTER_SUCCESS || cmdState.state == RegisterStatus.REGISTERING) {
            return;
        }
        if (registerState == 2) {
            cmdState.state = RegisterStatus.REGISTERING;
            sendRegisterCommand(subscriber.cmd, 1);
        } else {
            // Not logged in: the command waits for the batch sent after login, and a tunnel
            // request is posted, which only happens in mode 10001.
            cmdState.state = RegisterStatus.WAIT_REGISTER;
            sendTunnelRequest();
        }
    }

    public final void removeListener(PushSubscriber subscriber) {
        // Cancels only this subscriber's timeout, matched by obj.
        handler.removeMessages(PUSH_TIMEOUT, subscriber);
        if (!subscriber.local) {
            List<PushSubscriber> subscribers = listenersByCmd.get(subscriber.cmd);
            if (subscribers != null) {
                // Only the last remaining subscriber triggers server work. A command that is not
                // registered and not awaiting unregistration is simply forgotten. Otherwise it is
                // unregistered now if logged in, or else queued as WAIT_UNREGISTER.
                if (subscribers.isEmpty() || (subscribers.size() == 1 && subscribers.get(0) == subscriber)) {
                    if (cmdStates.containsKey(subscriber.cmd)) {
                        SharkPushService.CommandState cmdState = cmdStates.get(subscriber.cmd);
                        if (cmdState.state != RegisterStatus.REGISTER_SUCCESS &&
                                cmdState.state != RegisterStatus.WAIT_UNREGISTER &&
                                cmdState.state != RegisterStatus.UNREGISTER_FAILED) {
                            cmdStates.remove(subscriber.cmd);
                        } else {
                            if (registerState == 2) {
                                cmdState.state = RegisterStatus.UNREGISTERING;
                                sendRegisterCommand(subscriber.cmd, 0);
                            } else {
                                cmdState.state = RegisterStatus.WAIT_UNREGISTER;
                                sendTunnelRequest();
                            }
                        }
                    }
                }
                subscribers.remove(subscriber);
                // The empty list is dropped so addListener starts a fresh one and a later push for
                // the command is answered with -1.
                if (subscribers.isEmpty()) {
                    listenersByCmd.remove(subscriber.cmd);
                }
            }
        }
    }

    /**
     * Delivers an error to every subscriber of a command, on the main thread where asked. One-shot
     * subscribers are then removed from the list, and the command state is dropped if the list
     * ends empty.
     */
    private void notifyError(String cmd, final int code, final String message) {
        List<PushSubscriber> subscribers = listenersByCmd.get(cmd);
        if (subscribers != null && subscribers.size() > 0) {
            List<PushSubscriber> toClean = new ArrayList<PushSubscriber>();
            for (final PushSubscriber subscriber : subscribers) {
                if (subscriber.timeout > 0) {
                    toClean.add(subscriber);
                }
                if (subscriber.mainThread) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            subscriber.callback.onError(subscriber.cmd, code, message);
                        }
                    });
                } else {
                    subscriber.callback.onError(subscriber.cmd, code, message);
                }
            }
            for (PushSubscriber sub : toClean) {
                subscribers.remove(sub);
            }
            if (subscribers.isEmpty()) {
                cmdStates.remove(cmd);
            }
        }
    }

    /**
     * Runs inline when already on the main looper, otherwise posts to the main handler.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Posts what 20000 with arg1 13579 on MessageBus only in mode 10001; in any other mode it does
     * nothing.
     */
    final synchronized void sendTunnelRequest() {
        if (10001 == channelMode) {
            Message msg = new Message();
            msg.what = 20000;
            msg.arg1 = 13579;
            MessageBus.getInstance().post(msg);
        }
    }

    /**
     * The what codes of the handler's own messages; they only need to differ from each other on
     * this handler.
     */
    static final int CHECK_CONNECT_AND_RETRY = 1004;
    static final int HEART_BEAT = 1003;
    static final int PUSH_TIMEOUT = 1000;
    static final int REG_TOKEN_TIMEOUT = 1002;
    static final int SERVER_BLOCKED_RETRY = 1005;

    /**
     * Registration state of one remote command, shared by addListener, removeListener, the login
     * batch and response handling. cmdName matches the key it is stored under.
     */
    static final class CommandState {
        String cmdName;
        RegisterStatus state;

        /**
         * True for the three unregister states; response handling uses it to tell whether an
         * answer still applies.
         */
        final boolean needsUnregister() {
            if (state == RegisterStatus.WAIT_UNREGISTER ||
                    state == RegisterStatus.UNREGISTER_FAILED ||
                    state == RegisterStatus.UNREGISTERING) {
                return true;
            }
            return false;
        }
    }

    /**
     * On a connectivity broadcast with a network available, restarts the reconnect loop from its
     * first step, so backoff returns to 1 second. The loop stops again by itself if the tunnel is
     * up or the mode is not 10001.
     */
    private final class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (DeviceInfo.isNetworkAvailable(context)) {
                handler.removeMessages(CHECK_CONNECT_AND_RETRY);
                handler.sendMessage(handler.obtainMessage(CHECK_CONNECT_AND_RETRY, 0, 1));
            }
        }
    }

    /**
     * One outstanding command request. As a Runnable it is its own timeout, posted by
     * sendRegisterCommand and removed by handleRegisterResponse.
     */
    private final class PendingCommand implements Runnable {
        String cmd;
        int id;
        int action;
        long startTime;

        public PendingCommand(String cmd, int id, int action) {
            this.cmd = cmd;
            this.id = id;
            this.action = action;
            // The start time gives the elapsed time reported with the response or the timeout.
            startTime = System.currentTimeMillis();
        }

        @Override
        public final void run() {
            // Removing by id settles the race with a response. Whichever side removes the entry
            // first handles the request, and the other finds null and does nothing.
            SharkPushService.PendingCommand command = pendingCommands.remove(id);
            if (command != null) {
                String[] cmds = command.cmd.split("\\|");
                for (String cmd : cmds) {
                    SharkPushService.CommandState cmdState = cmdStates.get(cmd);
                    if (cmdState != null) {
                        if (action == 0) {
                            logDebug("sharkpush", "unregister command failed: timeout cmd:" + cmd);
                            cmdState.state = RegisterStatus.UNREGISTER_FAILED;
                        } else {
                            logDebug("sharkpush", "register command failed: timeout cmd:" + cmd);
                            cmdState.state = RegisterStatus.REGISTER_FAILED;
                        }
                    }
                }
                reportStatWithExtra("sharkpush/register", -200,
                        "command:" + command.cmd + " action:" + action,
                        (int) (System.currentTimeMillis() - startTime));
                // The same batch is resent under a new id while the tunnel is up. Otherwise the
                // failed states wait for the next login batch.
                if (tunnelReady) {
                    sendRegisterCommand(command.cmd, command.action);
                }
            }
        }
    }

    /**
     * Lifecycle of a command on the server. WAIT states are queued for the next login batch, the
     * ING states have a request in flight, and the FAILED states had their last attempt fail and
     * are retried by the login batch.
     */
    enum RegisterStatus {
        WAIT_REGISTER,
        REGISTERING,
        REGISTER_SUCCESS,
        REGISTER_FAILED,
        WAIT_UNREGISTER,
        UNREGISTERING,
        UNREGISTER_FAILED,
    }

    /**
     * Sends a stat to the monitor when NVGlobal has one, and always writes the same line to
     * NetworkLogger at level 4.
     */
    private static void reportStat(String sub, int errCode, int timeCost) {
        if (NVGlobal.getMonitor() != null) {
            NVGlobal.getMonitor().pv3(0, sub,
                    0, 2, errCode, 0, 0, timeCost, null, 1);
        }
        NetworkLogger.log("SharkPushService-->" + sub + " code:" + errCode + " responseTime:" + timeCost, 4);
    }

    private static void reportStatWithExtra(String sub, int errCode, String extra, int timeCost) {
        if (NVGlobal.getMonitor() != null) {
            NVGlobal.getMonitor().pv4(0, sub,
                    0, 2, errCode, 0, 0, timeCost, null, extra, 1);
        }
        NetworkLogger.log("SharkPushService-->" + sub + " code:" + errCode + " extra:" + extra + " responseTime:" + timeCost, 4);
    }

    /**
     * Captures a throwable's stack trace as text for stat extras; the writer is closed even if
     * printing throws.
     */
    private static String stackTraceOf(Throwable e) {
        StringWriter sWriter = new StringWriter();
        PrintWriter pWriter = new PrintWriter(sWriter);

        try {
            e.printStackTrace(pWriter);
            return sWriter.toString();
        } finally {
            pWriter.close();
        }
    }

    /**
     * Writes only when PushConfig.debug is set.
     */
    private static void logDebug(String tag, String msg) {
        if (PushConfig.debug) {
            NetLogger.log(tag + ":" + msg);
        }
    }

    /**
     * Server error packet: all sends are blocked for "t" seconds and every subscriber of every
     * command gets code "c". With t = 60 the block lasts 60000 ms and the retry fires at 60010 ms,
     * just after isUnavailable, which tests with >=, turns false. A body without "t" or "c" throws
     * and leaves only registerState changed to 3.
     */
    private void handleServerError(byte[] bs) {
        registerState = 3;
        String body = new String(bs, 2, bs.length - 2);
        try {
            final JSONObject json = new JSONObject(body);
            json.optInt("i", 0);
            final int retryAfter = json.getInt("t");
            final int code = json.getInt("c");
            serverBlockedUntil = System.currentTimeMillis() + retryAfter * 1000;
            // 对于本次详单内所有任务，通知失败
            for (String cmd : listenersByCmd.keySet()) {
                List<PushSubscriber> subscribers = listenersByCmd.get(cmd);
                if (subscribers != null && subscribers.size() > 0) {
                    for (final PushSubscriber subscriber : subscribers) {
                        if (subscriber.mainThread) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public final void run() {
                                    subscriber.callback.onError(subscriber.cmd, code, "Server connection error， retry after " + retryAfter);
                                }
                            });
                        } else {
                            subscriber.callback.onError(subscriber.cmd, code, "Server connection error， retry after " + retryAfter);
                        }
                    }
                }
            }
            // Heartbeats and the token timeout are cancelled for the block; the retry message
            // restarts the heartbeat cycle.
            handler.removeMessages(HEART_BEAT);
            handler.removeMessages(REG_TOKEN_TIMEOUT);
            handler.removeMessages(SERVER_BLOCKED_RETRY);
            handler.sendEmptyMessageDelayed(SERVER_BLOCKED_RETRY, retryAfter * 1000 + 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True while push is disabled in NetworkConfig or a server block is in force; a
     * serverBlockedUntil of 0 means no block.
     */
    final synchronized boolean isUnavailable() {
        return (NetworkConfig.getInstance().pushDisabled || (serverBlockedUntil > 0 && serverBlockedUntil >= System.currentTimeMillis()));
    }
}
