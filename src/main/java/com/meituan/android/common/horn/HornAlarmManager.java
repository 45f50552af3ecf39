/*
 * Runs a one-minute repeating wakeup alarm whose broadcast is caught by an inner receiver, which
 * holds a partial wake lock while it ticks every registered poll job. Jobs are stored by id in a
 * static concurrent map, and each job calls its callback after the number of ticks that
 * HornFetcher reports for its id. The singleton constructor sets up the receiver, the fetcher and
 * the alarm, so getInstance must run before any tick can reach a job.
 */
package com.meituan.android.common.horn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dianping.sharkpush.PushConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class HornAlarmManager {
  private static volatile HornAlarmManager mHornAlarmManager;
  private static final Map<String, PollWrapper> mPollWrapper = new ConcurrentHashMap<String, PollWrapper>();
  private Context mContext;
  private static HornFetcher fetcher;
  private static final String POLL_ACTION = "com.meituan.android.common.horn.horn_poll";

  private class AlarmReceiver extends BroadcastReceiver {

    private WakeLock mWakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        acquireLock();
        if(intent != null){
          Logw.d("HORN_DEBUG","action:"+intent.getAction());
        }
        try {
          // When PushConfig reports a status above zero, this tick polls no job; an exception from
          // that check is swallowed and polling goes ahead.
          if (PushConfig.getStatus() > 0) {
            return;
          }
        } catch (Exception e) {
        }
        Set<Entry<String, PollWrapper>> pool = mPollWrapper.entrySet();
        for (Entry<String, PollWrapper> entry : pool) {
          // Each tick advances the counter of every registered job, whether or not its callback
          // fires.
          entry.getValue().run();
        }
      } catch (Throwable e) {
        e.printStackTrace();
      } finally {
        // Released in finally so the lock is not left held when a job throws.
        releaseLock();
      }
    }

    private void acquireLock() {
      if(mWakeLock == null){
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Created lazily on the first tick and reused on later ticks.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushService");
      }
      if(!mWakeLock.isHeld()){
        mWakeLock.acquire();
      }
    }

    private void releaseLock(){
      if(mWakeLock != null && mWakeLock.isHeld()){
        mWakeLock.release();
      }
    }
  }

  void optPollCallback(String jobId, MsgCallback cb) {
    try {
      if (cb == null || TextUtils.isEmpty(jobId)) {
        return;
      }
      // Registering an existing job id replaces its wrapper, so its tick count starts again from
      // zero.
      mPollWrapper.put(jobId, new PollWrapper(jobId, cb));
    } catch (Throwable e) {
    }
  }

  // Fires the callback once every obtainPollDuration(type) alarm ticks; -1 disables polling.
  private static class PollWrapper {
    private int mCount = 0;
    private String mType;
    private MsgCallback mCallback;

    PollWrapper(String type, MsgCallback callback) {
      mType = type;
      mCallback = callback;
    }

    void run() {
      int time = fetcher.obtainPollDuration(mType);
      if (time != -1) {
        mCount++;
        // With a duration of 5, the callback fires on every fifth tick, which is about every five
        // minutes.
        if (mCount >= time) {
          mCount = 0;
          if (mCallback != null)
            mCallback.MsgArrives(0, "", new HashMap<String, Object>());
        }
      }
    }
  }

  /**
   * Synchronized so the constructor, which registers a receiver and an alarm, runs at most once.
   */
  static synchronized HornAlarmManager getInstance(Context context) {
    if(mHornAlarmManager == null){
      mHornAlarmManager = new HornAlarmManager(context);
    }
    return mHornAlarmManager;
  }

  private HornAlarmManager(Context context) {
    mContext = context;
    AlarmManager alarm = (AlarmManager) (mContext.getSystemService(Context.ALARM_SERVICE));
    BroadcastReceiver receiver = new AlarmReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(POLL_ACTION);
    mContext.registerReceiver(receiver, filter);
    fetcher = HornFetcher.getInstance(mContext, null);
    PendingIntent local = PendingIntent.getBroadcast(mContext, 0, new Intent(POLL_ACTION), 0);
    int pollPeriod = 60 * 1000;
    // The first alarm is due at once, then repeats every 60,000 ms of elapsed time.
    alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
        pollPeriod,
        local);
  }
}
