/*
 * Immutable description of one push subscription: its command, its callback and its delivery
 * options. All are fixed at construction and read from within the package.
 */
package com.dianping.sharkpush;

/**
 * One subscription to a push command, added with SharkPushService.addListener.
 */
public class PushSubscriber {
    final String cmd;
    final PushCallback callback;
    /**
     * Deliver callbacks on the main thread.
     */
    final boolean mainThread;
    /**
     * Listen only; the command is not registered with the server.
     */
    final boolean local;
    /**
     * Milliseconds; above 0 the subscription ends after its first message, or with error -1002
     * when none came in time.
     */
    final int timeout;

    /**
     * No argument is checked here.
     */
    public PushSubscriber(String cmd, PushCallback callback, boolean mainThread, boolean local, int timeout) {
        this.cmd = cmd;
        this.callback = callback;
        this.mainThread = mainThread;
        this.local = local;
        this.timeout = timeout;
    }
}
