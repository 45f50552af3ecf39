/*
 * init records the uid's received and sent byte counts as a baseline and registers with
 * SessionManager and ActivityUtil. getSession reports a counter with the bytes since that baseline
 * and the current network. The baseline never moves, so every snapshot is cumulative since init.
 * On going to the background a snapshot is written through TrafficSessionDao on the IO thread;
 * getSessionFromDB reads it back and clearDB deletes it. release undoes both registrations.
 */
package com.meituan.android.common.performance.statistics.traffic;

import android.net.TrafficStats;
import android.os.Process;

import com.meituan.android.common.performance.serialize.ISession;
import com.meituan.android.common.performance.serialize.SessionManager;
import com.meituan.android.common.performance.serialize.TrafficSessionDao;
import com.meituan.android.common.performance.thread.Task;
import com.meituan.android.common.performance.thread.ThreadManager;
import com.meituan.android.common.performance.utils.ActivityUtil;
import com.meituan.android.common.performance.utils.ApplicationSwitchMonitor;
import com.meituan.android.common.performance.utils.NetTypeUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The app's network traffic since init, as a "tsd" session. Going to the background keeps the
 * current session in TrafficSessionDao, so it survives the process.
 */
public class TrafficStatisticsManager implements ISession, ApplicationSwitchMonitor {
    private static volatile TrafficStatisticsManager mInstance;
    private boolean mInit;
    /**
     * Baselines taken at init and subtracted in getSession.
     */
    private long mRxStart;
    private long mTxStart;

    public static TrafficStatisticsManager getInstance() {
        if (mInstance == null) {
            synchronized (TrafficStatisticsManager.class) {
                if (mInstance == null) {
                    mInstance = new TrafficStatisticsManager();
                }
            }
        }
        return mInstance;
    }

    public static void release() {
        TrafficStatisticsManager manager = mInstance;
        mInstance = null;
        if (manager != null && manager.mInit) {
            manager.mInit = false;
            ActivityUtil.getInstance().removeApplicationSwitchMonitor(manager);
            SessionManager.getInstance().unRegisterSession(manager);
        }
    }

    /**
     * Repeated calls keep the first baseline and do not register twice.
     */
    public void init() {
        if (!mInit) {
            mInit = true;
            mRxStart = TrafficStats.getUidRxBytes(Process.myUid());
            mTxStart = TrafficStats.getUidTxBytes(Process.myUid());
            ActivityUtil.getInstance().addApplicationSwitchMonitor(this);
            SessionManager.getInstance().registerSession(this);
        }
    }

    @Override
    public String getKey() {
        // The class name, so every instance yields the same key.
        return getClass().getName();
    }

    /**
     * Null when the platform does not count traffic per uid.
     */
    @Override
    public String getSession() {
        long rx = TrafficStats.getUidRxBytes(Process.myUid());
        long tx = TrafficStats.getUidTxBytes(Process.myUid());
        // UNSUPPORTED is -1; subtracting a baseline from it would give a meaningless count.
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
            return null;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("type", "counter");
            JSONObject metrics = new JSONObject();
            // Example: 1000 bytes received at init and 5000 now give mobile.traffic.rx 4000.
            metrics.put("mobile.traffic.rx", rx - mRxStart);
            metrics.put("mobile.traffic.tx", tx - mTxStart);
            object.put("metrics", metrics);
            JSONObject tags = new JSONObject();
            tags.put("network", NetTypeUtil.getNetType());
            object.put("tags", tags);
        } catch (JSONException e) {
        }
        return object.toString();
    }

    @Override
    public String getSessionFromDB() {
        List<String> sessions = TrafficSessionDao.getTrafficSessionData();
        // Only the first stored row is returned; an empty table gives null.
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    @Override
    public void clearDB() {
        TrafficSessionDao.deleteTrafficSessionData();
    }

    @Override
    public String getType() {
        return "tsd";
    }

    @Override
    public void applicationEnterForeground() {
    }

    @Override
    public void applicationEnterBackground() {
        // getSession runs when the IO task executes, not at the moment of backgrounding; a throw
        // inside it is caught and logged by Task.
        ThreadManager.getInstance().postIO(new Task() {
            @Override
            public void schedule() {
                TrafficSessionDao.addTrafficSessionData(getSession());
            }
        });
    }
}
