// Stand-in for the Meituan statistics SDK (com.meituan.android.common.statistics): keeps the page
// views and clicks the app reports in memory instead of sending them.
package com.meituan.android.common.statistics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Statistics {
    /** Page views as "pageInfoKey cid", in order. */
    public static final List<String> pageViews = new ArrayList<>();
    private static final Channel channel = new Channel();

    private Statistics() {
    }

    public static void resetPageName(String pageInfoKey, String cid) {
        pageViews.add(pageInfoKey + " " + cid);
    }

    public static Channel getChannel() {
        return channel;
    }

    public static final class Channel {
        /** Clicks as "pageInfoKey bid cid", in order. */
        public final List<String> clicks = new ArrayList<>();

        public void writeModelClick(String pageInfoKey, String bid, Map<String, Object> valLab, String cid) {
            clicks.add(pageInfoKey + " " + bid + " " + cid);
        }
    }
}
