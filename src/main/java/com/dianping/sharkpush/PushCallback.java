/*
 * Callback pair for one push command. Both methods carry the command, so one callback can serve
 * several subscriptions.
 */
package com.dianping.sharkpush;

/**
 * What a PushSubscriber hears: each pushed message of its command, or an error.
 */
public interface PushCallback {
    void onReceive(String cmd, byte[] content);

    void onError(String cmd, int code, String message);
}
