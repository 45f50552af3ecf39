/*
 * Collects JSON session strings from registered ISession objects, keyed by getKey, and sends them
 * as one request holding env, logs and tsd. A singleton built on first use warms the cache
 * database on the IO thread and schedules a repeating timer. The timer reads the in-memory
 * sessions and clears their DB copies, while reportSession reads from the DB copies instead.
 * Gathering runs where it is called, and the network send is always posted to the report thread.
 */
package com.meituan.android.common.performance.serialize;

import android.text.TextUtils;

import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.thread.Task;
import com.meituan.android.common.performance.thread.ThreadManager;
import com.meituan.android.common.performance.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    private static final int MINUTE = 60 * 1000;
    /**
     * volatile lets the double-checked lock in getInstance see a fully built instance, and lets
     * the timer's identity check see release.
     */
    private static volatile SessionManager mInstance = null;
    /**
     * sessid存储
     */
    private ConcurrentHashMap<String, ISession> mSessionMap = new ConcurrentHashMap<String, ISession>();

    /**
     * FROM_DB and FROM_CACHE choose whether startReportSession reads stored copies or the live
     * value with a DB clear.
     */
    private static final int FROM_DB = 1;
    private static final int FROM_CACHE = 2;

    private SessionManager() {
        try {
            ThreadManager.getInstance().postIO(new Task() {
                @Override
                public void schedule() {
                    CacheDBHelper.getInstance();
                }
            });

            // The first run comes after 30 minutes, then every 1,800,000 ms. Scheduling errors are
            // swallowed so getInstance still returns an instance. Once release has dropped this
            // instance, its runs report nothing.
            ThreadManager.getInstance().scheduleAtFixedRate(new Task() {
                @Override
                public void schedule() {
                    if (mInstance == SessionManager.this) {
                        startReportSession(FROM_CACHE);
                    }
                }
            }, 30 * MINUTE, 30 * MINUTE);
        } catch (Throwable t) {
        }
        LogUtil.d("PerformanceManager", "启动session定时上报");
    }

    /**
     * Only the first caller to find mInstance null builds the instance, so the timer is scheduled
     * once per instance.
     */
    public static SessionManager getInstance() {
        if (mInstance == null) {
            synchronized (SessionManager.class) {
                if (mInstance == null) {
                    mInstance = new SessionManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 上报session
     */
    public void reportSession() {
        // The DB read runs on the IO thread; only the send moves to the report thread.
        ThreadManager.getInstance().postIO(new Task() {
            @Override
            public void schedule() {
                startReportSession(FROM_DB);
            }
        });
    }

    /**
     * Gathering reads mSessionMap, which may change while this runs; ConcurrentHashMap iteration
     * tolerates that without throwing.
     */
    private void startReportSession(int type) {
        final List<String> logSessions = new ArrayList<String>();
        final List<String> tsdSessions = new ArrayList<String>();

        for (String key : mSessionMap.keySet()) {
            ISession session = mSessionMap.get(key);
            if (session == null) {
                continue;
            }
            String sess = "";
            // In cache mode the DB copy is cleared right after the read, even if the string turns
            // out empty and nothing is sent.
            if (type == FROM_CACHE) {
                sess = session.getSession();
                session.clearDB();
            } else if (type == FROM_DB) {
                sess = session.getSessionFromDB();
            }
            if (TextUtils.isEmpty(sess)) {
                continue;
            }
            // Sessions of any type other than "logs" or "tsd" are read, and cleared in cache mode,
            // but never sent.
            if (TextUtils.equals(session.getType(), "logs")) {
                logSessions.add(sess);
            } else if (TextUtils.equals(session.getType(), "tsd")) {
                tsdSessions.add(sess);
            }
        }
        // The lists are final and are handed off to the report thread, which is the only place
        // they are read after this point.
        if (logSessions.size() != 0 || tsdSessions.size() != 0) {
            ThreadManager.getInstance().postReport(new Task() {
                @Override
                public void schedule() {
                    report(logSessions, tsdSessions);
                }
            });
        }

    }

    private void report(List<String> logSession, List<String> tsdSession) {
        JSONObject mJson = new JSONObject();
        // env is re-read at send time, so the request carries the current environment rather than
        // one from the time of gathering.
        JSONObject mEnv = PerformanceManager.getEnvironment().getEnvironment();

        try {
            mJson.put("env", mEnv);
        } catch (final JSONException e) {
        }

        if (logSession.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            addArrayData(logSession, jsonArray);
            try {
                mJson.put("logs", jsonArray);
            } catch (final JSONException e) {
            }
        }
        if (tsdSession.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            addArrayData(tsdSession, jsonArray);
            try {
                mJson.put("tsd", jsonArray);
            } catch (final JSONException e) {
            }
        }
        // Both arrays go in one request; an empty list leaves its key out, but env is always
        // present.
        NetReport.report("http://collect.example/api/collect", mJson.toString());
    }

    private void addArrayData(List<String> sessions, JSONArray array) {
        if (sessions == null || sessions.size() == 0 || array == null) {
            return;
        }

        for (String str : sessions) {
            try {
                // Each stored string must be a whole JSON object; one that fails to parse is
                // skipped and the rest are kept.
                JSONObject jsonObject = new JSONObject(str);
                array.put(jsonObject);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * 注册session
     */
    public void registerSession(ISession session) {
        // putIfAbsent keeps the first session for a key, so a second registration with the same
        // key is ignored.
        mSessionMap.putIfAbsent(session.getKey(), session);
    }

    /**
     * 取消注册session
     */
    public void unRegisterSession(ISession session) {
        // Removal is by key alone, so it also drops a different session that was registered first
        // under the same key.
        mSessionMap.remove(session.getKey());
    }

    public void release() {
        // Only the reference is cleared; the next getInstance builds a new instance, and the old
        // timer stops reporting because of its identity check.
        mInstance = null;
    }
}
