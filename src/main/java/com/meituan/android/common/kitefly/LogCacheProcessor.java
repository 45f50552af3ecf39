/*
 * Takes each log with status 1 and either reports it at once when Wi-Fi is connected, or stores it
 * through the cacher and uploads the cached batch once the shared stored count reaches
 * REQUEST_THRESHOLD and a device id is present. Logs with any other status go to the base
 * processor. The Wi-Fi state is cached between checks. LogPickupProcessor is installed as the next
 * link in the chain.
 */
package com.meituan.android.common.kitefly;

import android.content.Context;
import android.text.TextUtils;

import com.meituan.android.common.kitefly.utils.CommonUtils;
import com.meituan.android.common.kitefly.utils.Logw;
import com.meituan.uuid.d;

import java.util.concurrent.atomic.AtomicInteger;

class LogCacheProcessor extends LogProcessor {
  
  /**
   * A value of -1 means Wi-Fi has not been checked yet. Otherwise it counts logs since the last
   * check.
   */
  private AtomicInteger reportCount = new AtomicInteger(-1);
  
  boolean isWifi = false;

  LogCacheProcessor(Context context, LogCacher cacher, LogUploader uploader) {
    super(context, cacher, uploader);
    mNext = new LogPickupProcessor(context, cacher, uploader);
  }

  @Override
  boolean process(Log log) {
    boolean processed = false;
    try {
      registerApplicationCallback(mContext);
      if (log.status == 1) {
  
        // Refresh the wifi state on the first log and then on every fourth log
        if (reportCount.get() < 3) {
            if (reportCount.get() == -1){
            isWifi = CommonUtils.isWifiConnected(mContext);
            reportCount.incrementAndGet();
            }
            reportCount.incrementAndGet();
        } else {
            isWifi = CommonUtils.isWifiConnected(mContext);
            reportCount.set(0);
        }
        
        
        if (isWifi) {
          processed = reportQuickly(log);
        } else {
          // The insert result is returned unless a batch upload below replaces it.
          processed = mCacher.insertLog(log);
          String deviceId = d.a().b(mContext);
          if (LogCacher.DBCOUNT.get() >= REQUEST_THRESHOLD && !TextUtils.isEmpty(deviceId)) {
            Logw.i("FLY_DEBUG", "LogCacheProcessor over threshold~  " + REQUEST_THRESHOLD);
            processed = reportCachedLog();
          }
        }
      } else {
        processed = super.process(log);
      }

    } catch (Throwable t) {
      // Any failure is reported and the log counts as not processed.
      reportSelf(t);
      return false;
    }
    return processed;
  }
}
