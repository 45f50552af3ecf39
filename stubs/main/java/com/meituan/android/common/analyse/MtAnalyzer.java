/*
 * Stand-in for Meituan's analytics SDK entry point (com.meituan.android.common.analyse.MtAnalyzer,
 * not served by any registry): it keeps the events it is given, in order, instead of sending them.
 */
package com.meituan.android.common.analyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtAnalyzer {
    private static final MtAnalyzer INSTANCE = new MtAnalyzer();
    private final List<String> names = new ArrayList<>();
    private final List<Map<String, Object>> values = new ArrayList<>();

    public static MtAnalyzer getInstance() {
        return INSTANCE;
    }

    public synchronized void logEvent(String name, Map<String, Object> value) {
        names.add(name);
        values.add(value == null ? null : new HashMap<>(value));
    }

    /** The events kept under this name, oldest first. */
    public synchronized List<Map<String, Object>> events(String name) {
        List<Map<String, Object>> ret = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(name)) {
                ret.add(values.get(i));
            }
        }
        return ret;
    }
}
