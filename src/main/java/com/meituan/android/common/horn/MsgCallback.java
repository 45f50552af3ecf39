/*
 * Alarm message callback; HornFetcher uses one per key to start a fetch on each poll.
 */
package com.meituan.android.common.horn;

import java.util.Map;

interface MsgCallback {
    void MsgArrives(int type, String msg, Map<String, Object> extra);
}
