/*
 * Public mutable fields filled when a cache is drained; mData starts as an empty JSONArray and is
 * non-null unless reassigned.
 */
package com.meituan.android.common.performance.report;

import org.json.JSONArray;

/**
 * The drained content of one cache, with the keys it is reported under.
 */
public class PerfData {
    public String mJsonKey;
    public String mLocalKey;
    public int mLocalCount;
    public boolean mIsLog;
    public JSONArray mData = new JSONArray();
}
