/*
 * Once init runs, this instance becomes the default uncaught-exception handler and remembers the
 * one it replaced. On a crash it turns the throwable into a CrashEntity with the full stack trace,
 * a random guid, the current page, app version, time, environment ids, network and OS, and saves
 * it through CrashDao. It then forwards the crash to the remembered handler. stop, reached through
 * stopWithConfig or release, puts the old handler back only if nothing has replaced this one
 * since.
 */
package com.meituan.android.common.performance.statistics.crash;

import android.os.Build;

import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.serialize.CrashDao;
import com.meituan.android.common.performance.serialize.Environment;
import com.meituan.android.common.performance.utils.AppUtil;
import com.meituan.android.common.performance.utils.CurrentActivityUtil;
import com.meituan.android.common.performance.utils.NetTypeUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

/**
 * Stores uncaught exceptions as crash rows (uploaded by the next startCrashReport), then passes
 * them on to the handler that was there before.
 */
public class CrashStatisticsManager implements Thread.UncaughtExceptionHandler {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile CrashStatisticsManager mInstance;
    /**
     * The handler that was the default at init; every crash is forwarded to it, whether or not it
     * was recorded.
     */
    private Thread.UncaughtExceptionHandler mPrevious;
    /**
     * Volatile because uncaughtException reads it on the crashing thread without taking the lock.
     */
    private volatile boolean mInit;

    public static CrashStatisticsManager getInstance() {
        if (mInstance == null) {
            synchronized (CrashStatisticsManager.class) {
                if (mInstance == null) {
                    mInstance = new CrashStatisticsManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Drops the singleton before stopping, so a later getInstance builds a fresh manager that must
     * be initialised again.
     */
    public static void release() {
        CrashStatisticsManager manager = mInstance;
        mInstance = null;
        if (manager != null) {
            manager.stop();
        }
    }

    /**
     * Repeated calls do nothing, so mPrevious is captured only once and the chain does not grow.
     */
    public synchronized void init() {
        if (!mInit) {
            mInit = true;
            mPrevious = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /**
     * Stops when the server config switches crashes off.
     */
    public void stopWithConfig() {
        Configuration.Config config = Configuration.getInstance().getConfig();
        if (config == null || !config.isCrash()) {
            stop();
        }
    }

    private synchronized void stop() {
        if (mInit) {
            mInit = false;
            // Restores only while this is still the default; if other code installed its own
            // handler afterwards, that one is left in place.
            if (Thread.getDefaultUncaughtExceptionHandler() == this) {
                Thread.setDefaultUncaughtExceptionHandler(mPrevious);
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // After stop this instance may still sit in another handler's chain; then it records
        // nothing and only forwards.
        if (mInit) {
            try {
                StringWriter writer = new StringWriter();
                throwable.printStackTrace(new PrintWriter(writer));
                CrashEntity entity = new CrashEntity();
                entity.setLog(writer.toString());
                entity.setGuid(UUID.randomUUID().toString());
                String page = CurrentActivityUtil.getInstance()._currentActivity;
                // Keeps the text before the first '@', so "HomeActivity@4f2a" becomes
                // "HomeActivity"; a page without '@' is kept whole.
                int index = page.indexOf('@');
                entity.setCrashActivityName(index == -1 ? page : page.substring(0, index));
                entity.setcVersion(AppUtil.getVersionName(PerformanceManager.getContext()));
                entity.setTs(System.currentTimeMillis());
                Environment environment = PerformanceManager.getEnvironment();
                // Without an environment, uuid and ch stay unset on the row.
                if (environment != null) {
                    entity.setUuid(environment.getUuid());
                    entity.setCh(environment.getCh());
                }
                entity.setNet(NetTypeUtil.getNetType());
                entity.setOs("Android " + Build.VERSION.RELEASE);
                CrashDao.addCrashData(entity);
            } catch (Throwable e) {
                // the crash itself must still reach the previous handler
            }
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }
}
