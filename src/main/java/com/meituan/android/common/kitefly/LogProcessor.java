/*
 * Base link of a log processor chain, holding the shared upload and retry logic. process only
 * forwards to mNext, and subclasses override it. reportQuickly uploads a log at once and stores it
 * through mCacher if that fails. reportCachedLog later turns cached rows into request bodies,
 * uploads each one and deletes the rows of groups that succeeded. A single background
 * OperateThread, created by the first instance, runs that flush through clearDBInner at first
 * construction and again when no counted activity is started. The run is skipped until REQUEST_GAP
 * seconds have passed since the time saved in mRequestTimeFile, which is read and written under
 * ProcessLock.
 */
package com.meituan.android.common.kitefly;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.meituan.android.common.kitefly.utils.CommonUtils;
import com.meituan.android.common.kitefly.utils.Logw;
import com.meituan.android.common.kitefly.utils.ProcessLock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LogProcessor {

  final Context mContext;
  final LogCacher mCacher;
  /**
   * Next processor in the chain; when null, process logs the end and returns false.
   */
  LogProcessor mNext;
  private final LogUploader mUploader;
  /**
   * Holds one serialized long: the time of the last fully successful flush, shared across
   * processes.
   */
  private final File mRequestTimeFile;

  /**
   * Minimum seconds between background flushes; clearDBInner multiplies it by 1000, so 5 means
   * 5000 ms.
   */
  static int REQUEST_GAP = 5;
  static int REQUEST_THRESHOLD = 10;

  /**
   * When true and Wi-Fi is connected, each upload also stores a ratio log built from its result
   * and traffic.
   */
  static boolean CALCULATE_INDEX = false;

  /**
   * Created once per process; flush tasks posted by clearDB run on it one after another.
   */
  private static OperateThread processor;
  /**
   * Makes only the first constructed instance in the process start a flush.
   */
  private static boolean isFirst = false;
  private static boolean isApplicationRegister = false;
  /**
   * Serializes reportCachedLog within the process, so two flushes never query and delete the same
   * rows at once.
   */
  private static Object lock = new Object();

  LogProcessor(Context context, LogCacher cacher, LogUploader uploader) {
    mContext = context;
    mCacher = cacher;
    mUploader = uploader;
    mRequestTimeFile = new File(mContext.getCacheDir()
        + "/kitefly", "last_notrealtime_request_time");

    if (!isFirst) {
      clearDB();
      isFirst = true;
    }
  }

  private void clearDB() {
    if (processor == null) {
      processor = new OperateThread("kitefly_single", this);
      processor.start();
      processor.prepareHandler();
    }

    processor.postTask(new Runnable() {
      @Override public void run() {
        clearDBInner();
      }
    });
  }

  private void clearDBInner() {
    ProcessLock pl = null;
    try {
      // Held across the whole check, upload and time write, so another process sees the updated
      // time.
      pl = ProcessLock.lock(mContext);
      // A missing or unreadable file gives -1, so the gap check passes and the flush runs.
      long lasttime = obtainRequestTime();
      long cur = System.currentTimeMillis();
      // Example with REQUEST_GAP 5: a last flush 3000 ms ago is skipped, one 6000 ms ago flushes.
      if (cur - lasttime >= REQUEST_GAP * 1000) {
        Logw.i("FLY_DEBUG", "clearDBInner~");
          boolean ret = reportCachedLog();
          if(ret){
              cacheRequestTime(cur);
          }
      }
    } catch (Throwable e) {
      //ignore
    } finally {
      if (pl != null) {
        try {
          pl.close();
        } catch (Throwable e) {
          //ignore
        }
      }
    }
  }


  /**
   * Registers at most once per process. If neither the context nor its application context is an
   * Application, the flag stays false and a later call can try again.
   */
  void registerApplicationCallback(Context context) {
    if (isApplicationRegister) {
      return;
    }
    if(context instanceof Application){
      registerApplicationCallbackInner((Application)context);
      isApplicationRegister = true;
    }else{
      Context app = context.getApplicationContext();
      if(app != null && app instanceof Application){
        registerApplicationCallbackInner((Application)app);
        isApplicationRegister = true;
      }
    }
  }

  @SuppressLint("NewApi")
  private void registerApplicationCallbackInner(Application app){
    if(app == null){
      return;
    }
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

      // Activities started but not yet stopped since registration.
      private AtomicInteger count = new AtomicInteger(0);

      @Override
      public void onActivityStopped(Activity activity) {
        try{
          // Activities started before this registration were never counted, so their stop does
          // not take the count below 0.
          if(activity != null && count.get() > 0){
            count.decrementAndGet();
          }
          // Zero means no counted activity is visible, so cached logs are flushed as the app
          // leaves the foreground; clearDBInner's gap check still throttles this.
          if(count.get() == 0){
            clearDB();
          }
        }catch(Throwable e){
          //ignore
        }
      }

      @Override
      public void onActivityStarted(Activity activity) {
        try{
          if(activity != null){
            count.incrementAndGet();
          }
        }catch(Throwable e){
          //ignore
        }
      }

      @Override
      public void onActivityResumed(Activity activity) {
      }

      @Override
      public void onActivityPaused(Activity activity) {
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
      }

      @Override
      public void onActivityCreated(Activity activity, Bundle bundle) {
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

      }
    });
  }



  /**
   * Returns the long written by cacheRequestTime, or -1 if the file is absent or reading fails.
   */
  private long obtainRequestTime() {

    FileInputStream fis = null;
    ObjectInputStream ois;
    long ret = -1L;
    ProcessLock pl = null;

    try {

      pl = ProcessLock.lock(mContext);

      File file = mRequestTimeFile;
      if (file.exists()) {
        fis = new FileInputStream(file);
        ois = new ObjectInputStream(fis);
        long value = ois.readLong();
        ois.close();
        ret = value;
      }
    } catch (Throwable e) {
      //ignore
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (Throwable e) {
          //ignore
        }
      }
      if (pl != null) {
        try {
          pl.close();
        } catch (Throwable e) {
          //ignore
        }
      }
    }

    return ret;
  }

  /**
   * Rewrites the file from scratch. On any failure the file is deleted, so obtainRequestTime
   * returns -1 and the next check flushes at once.
   */
  private void cacheRequestTime(long value) {
    FileOutputStream fos = null;
    ObjectOutputStream oos = null;
    ProcessLock pl = null;
    File file = mRequestTimeFile;
    try {
      pl = ProcessLock.lock(mContext);
      if (file.exists()) {
        file.delete();
      }
      // The kitefly folder may not exist yet on first write.
      file.getParentFile().mkdirs();
      file.createNewFile();
      fos = new FileOutputStream(file);
      oos = new ObjectOutputStream(fos);
      oos.writeLong(value);
      oos.flush();
      oos.close();
    } catch (Throwable e) {
      try {
        if(file != null && file.exists()){
          file.delete();
        }
      } catch (Exception e1) {
        // ignore
      }
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (Throwable e) {
          //ignore
        }
      }
      if (pl != null) {
        try {
          pl.close();
        } catch (Throwable e) {
          //ignore
        }
      }
    }
  }


  /**
   * Base behaviour just delegates; any exception becomes a self-report and a false result.
   */
  boolean process(Log log) {

    boolean processResult = false;

    try {
      if (mNext == null) {
        Logw.i("FLY_DEBUG", "BaseProcessor end request~");
      }else{
        processResult = mNext.process(log);
      }

    } catch (Throwable e) {
      reportSelf(e);
    }
    return processResult;
  }

  private boolean justcachingInDB(Log log) {
    if (log == null) {
      return false;
    }
    boolean isSuccess = mCacher.insertLog(log);
    return isSuccess;
  }

  /**
   * Turns an internal error into a crash log and stores it through the cacher instead of uploading
   * it; errors while doing so are swallowed so this never throws.
   */
  void reportSelf(Throwable e) {
    Log log;
    try {
      if (e != null) {
        log = LogUtils.reportLocalCrash(e);
        justcachingInDB(log);
      }
    } catch (Throwable e2) {
      //ignore
    }
  }

  // Average of the "ts" values in the report, or the current time in seconds when none are found.
  private long computeAverageCreatedTime(String reportData) {
    long createdTime = 0L;
    try {
      List<Long> timeList = new ArrayList<Long>();
      // Matches "ts":"digits" with optional spaces after the colon; group 2 is the digits.
      // Example: 100 and 103 sum to 203, and dividing by 2 with rounding mode 0, which rounds away
      // from zero, gives 102.
      Pattern pattern = Pattern.compile("\"ts\":(\\s)*\"(\\d+)\"");
      Matcher matcher = pattern.matcher(reportData);
      while (matcher.find()) {
        // Digits too long for a long throw, and the catch falls back to the current time.
        long value = Long.valueOf(matcher.group(2).trim());
        timeList.add(value);
      }

      if(timeList.size() == 0){
        createdTime = System.currentTimeMillis()/1000L;
      }else{

        long sum = 0L;
        for(long value : timeList){
          sum = value + sum;
        }

        createdTime = new BigDecimal(sum).divide(new BigDecimal(timeList.size()), 0).longValue();
      }

    } catch (Throwable e) {
      createdTime = System.currentTimeMillis()/1000L;
    }
    return createdTime;
  }


  /**
   * Uploads one request body. Returns false when the uploader gives no result, otherwise its
   * isResult; statistics are updated either way.
   */
  private boolean reportInputLog(String reportData) {

    Logw.i("FLY_DEBUG", "reportInputLog content:" + reportData);

    boolean isSuccess = false;
    UploaderResult uploaderResult = mUploader.triggerNetOpt(reportData);
    if (uploaderResult == null) {
      return isSuccess;
    }
    // report logic text: only logs the server took count as reported.
    if (uploaderResult.isResult) {
      LostRatioStatistics.reportLogic(mContext, reportData);
    }

    Logw.i("FLY_DEBUG", "reportInputLog result:" + uploaderResult.isResult);
    // report the log ratio.
    LostRatioStatistics.calculateRatio(mContext);

    if (CommonUtils.isWifiConnected(mContext) && CALCULATE_INDEX) {
      long createdTime = computeAverageCreatedTime(reportData);
      Logw.i("FLY_DEBUG", "reportInputLog createdTime:" + createdTime);
      Log log = LogUtils.reportLocalRatio(uploaderResult.isResult,
          uploaderResult.traffic, createdTime);
      justcachingInDB(log);
    }

    isSuccess = uploaderResult.isResult;
    return isSuccess;
  }

  /**
   * Serializes one log and uploads it immediately; only a failed upload caches the log. If
   * serializing or uploading throws, the log is self-reported and not cached.
   */
  boolean reportQuickly(Log log) {
    boolean isSuccess = false;
    String content;
    try {

      content = LogConvertor.populateLog(mContext, log);
      isSuccess = reportInputLog(content);
      if (!isSuccess) {
        // Cache the failure log to db.
        justcachingInDB(log);
      }
    } catch (Throwable e) {
      Logw.e("FLY_DEBUG", "LogProcessor reportQuickly", e);
      // Self monitor
      reportSelf(e);
    }
    return isSuccess;
  }

  /**
   * Each key of needActionEntity is a ready request body and its value the rows it contains. The
   * result is true only when every group uploads; an empty cache also counts as success and stores
   * the time.
   */
  boolean reportCachedLog() {
    synchronized(lock){
      Map<String, List<LogEntity>> entities = null;
      try {
        entities = mCacher.queryLogs();
        Map<String, List<LogEntity>> needActionEntity = LogConvertor.populateCacheLog(
            mContext, entities);
        boolean isReportSuccess = true;
        for (Map.Entry<String, List<LogEntity>> item : needActionEntity.entrySet()) {
          boolean isSuccess = reportInputLog(item.getKey());
          // Once any group fails the flag stays false, but later groups are still uploaded and
          // their rows deleted on success.
          isReportSuccess = isReportSuccess & isSuccess;
          if (isSuccess) {
            for (LogEntity entity : item.getValue()) {
              mCacher.deleteUploadedLog(String.valueOf(entity._id));
            }
          }
        }
        // On a partial failure the flush time is left unchanged, so the next check retries the
        // remaining rows without waiting.
        if(isReportSuccess){
          cacheRequestTime(System.currentTimeMillis());
        }
        return isReportSuccess;
      } catch (Exception e) {
        Logw.e("FLY_DEBUG","LogProcessor reportCachedLog",e);
        // self monitor
        reportSelf(e);
      }
    }
    
    // Reached only after an exception; rows of groups uploaded before it are already deleted.
    return false;
  }


}
