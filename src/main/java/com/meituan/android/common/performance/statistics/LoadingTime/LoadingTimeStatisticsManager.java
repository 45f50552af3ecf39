/*
 * Process-wide registry that maps page keys to LoadingTimeStatistics trackers, creating and
 * initialising a tracker the first time a key is used. Start, total-flag and end calls run on the
 * caller's thread, while GUI flags are posted to the main looper once init has run. release ends
 * every tracker and discards the singleton, so the next getInstance builds a fresh, uninitialised
 * manager.
 */
package com.meituan.android.common.performance.statistics.LoadingTime;

import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LoadingTimeStatisticsManager {
    private static volatile LoadingTimeStatisticsManager mInstance = null;

    private boolean mInit;

    private Handler mHandler;
    private ConcurrentHashMap<String, LoadingTimeStatistics> mStatisticsHashMap = new ConcurrentHashMap<>();


    /**
     * Double-checked locking; the volatile field ensures other threads see a fully constructed
     * instance.
     */
    public static LoadingTimeStatisticsManager getInstance() {
		if (mInstance == null) {
			synchronized (LoadingTimeStatisticsManager.class) {
				if (mInstance == null) {
					mInstance = new LoadingTimeStatisticsManager();
				}
			}
		}
		return mInstance;
	}

    /**
     * Each tracker's end stores any pending measurement. All trackers here share one class, and
     * therefore one cache key, so one release call removes that shared cache.
     */
    public static void release() {
		LoadingTimeStatisticsManager manager = getInstance();
		if (manager != null) {
			manager.mInit = false;
			LoadingTimeStatistics temp = null;
			Set<ConcurrentHashMap.Entry<String, LoadingTimeStatistics>> set = manager.mStatisticsHashMap.entrySet();
			Iterator<ConcurrentHashMap.Entry<String, LoadingTimeStatistics>> it = set.iterator();
			while (it.hasNext()) {
				ConcurrentHashMap.Entry<String, LoadingTimeStatistics> entry = it.next();
				LoadingTimeStatistics statistics = entry.getValue();
				statistics.end();
				temp = statistics;
			}
			if (temp != null) {
				temp.release();
			}
		}
		mInstance = null;
	}

	public void init() {
		mInit = true;
		// GUI flags run on the main thread through this handler, which keeps them ordered with UI
		// drawing.
		mHandler = new Handler(Looper.getMainLooper());
	}

	public boolean isInit() {
		return mInit;
	}

	/**
	 * 开始页面时间统计
	 */
	public void statisticsStart(String key) {
		LoadingTimeStatistics entity = getLoadingTimeStatistics(key);
		entity.start();
	}

	/**
	 * 主线程标识页面绘制完成时刻
	 */
	public void statisticsFlagGuiLoadTime(final String key) {
		// Before init, or after release, mHandler is null and GUI flags are silently dropped.
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LoadingTimeStatistics entity = getLoadingTimeStatistics(key);
					entity.flagGuiLoadTime();
				}
			});
		}
	}

	/**
	 * 其他子线程标识页面所有加载完成时刻
	 */
	public void statisticsFlagTotalLoadTime(String key) {
		LoadingTimeStatistics entity = getLoadingTimeStatistics(key);
		entity.flagTotalLoadTime();
	}

	public void statisticsFlagTotalLoadTime(String key, String tag) {
		LoadingTimeStatistics entity = getLoadingTimeStatistics(key);
		entity.flagTotalLoadTime(tag);
	}

	/**
	 * 将时间差及数据持久化
	 */
	public void statisticsEnd(String key) {
		LoadingTimeStatistics entity = getLoadingTimeStatistics(key);
		entity.end();
	}

    /**
     * If two threads race on a new key, both may create and init a tracker, but putIfAbsent keeps
     * only the first one and both threads get that one.
     */
    private LoadingTimeStatistics getLoadingTimeStatistics(String key) {
		LoadingTimeStatistics statistics = mStatisticsHashMap.get(key);
		if (statistics == null) {
			LoadingTimeStatistics temp = new LoadingTimeStatistics(key);
			temp.init();
			statistics = mStatisticsHashMap.putIfAbsent(key, temp);
			if (statistics == null) {
				statistics = temp;
			}
		}
		return statistics;
    }
}
