package com.dianping.sharkpush;

/**
 * Push SDK settings and state.
 */
public class PushConfig {

    /**
     * Above 0 while the push channel is up; config pollers skip their tick then.
     */
    private static volatile int status = 0;

    public static int getStatus() {
        return status;
    }
}
