/*
 * Keeps one cache per report URL. A repeating 60-second task drains every cache into lists of
 * PerfData grouped by each cache's URL key and hands them to the serializer; each tick also starts
 * crash reporting. Cached data is only reported after Configuration has recorded a successful
 * server fetch. The manager passes itself as the notifier of each cache it creates, but its
 * limitNotify is empty. It also listens for app switches, so data buffered while the app spent
 * more than a minute in the background is dropped.
 */
package com.meituan.android.common.performance.cache;

import com.meituan.android.common.performance.common.Configuration;
import com.meituan.android.common.performance.report.PerfData;
import com.meituan.android.common.performance.serialize.NetSerializeManager;
import com.meituan.android.common.performance.statistics.Entity;
import com.meituan.android.common.performance.thread.Task;
import com.meituan.android.common.performance.thread.ThreadManager;
import com.meituan.android.common.performance.utils.ActivityUtil;
import com.meituan.android.common.performance.utils.ApplicationSwitchMonitor;
import com.meituan.android.common.performance.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理按key注册的缓存，定时将缓存数据序列化上报
 *
 */
class BlockingQueueCacheManager implements ICacheManager, ApplicationSwitchMonitor {

    /**
     * Keyed by the URL passed to registerCache.
     */
    private ConcurrentHashMap<String, ICache<Entity>> mCacheMap = new ConcurrentHashMap<>();
    // 序列化管理器
    private NetSerializeManager mSerializeManager = new NetSerializeManager();

    /**
     * Stays 0 until the app first goes to the background; applicationEnterForeground reads 0 as
     * never backgrounded.
     */
    private long mSwitchBackgroundTime = 0;

    public BlockingQueueCacheManager() {
        // 1分钟执行一次
        ThreadManager.getInstance().scheduleAtFixedRate(new Task() {
            @Override
            public void schedule() {
                startReportInternal();
                // 开始crash上报
                startCrashReport();
            }
        }, 60 * 1000, 60 * 1000);
        LogUtil.d("PerformanceManager", "启动1分钟定时上报");

        ActivityUtil.getInstance().addApplicationSwitchMonitor(this);
    }

    /**
     * 注册cache，如果已经存在，直接返回，如果不存在，声明后返回，线程安全
     */
    @Override
    public ICache<Entity> registerCache(String reportUrl) {
        ICache<Entity> cache = mCacheMap.get(reportUrl);
        // The code uses get and then putIfAbsent. If two threads race, the cache built by the
        // later thread is thrown away and both callers return the one stored first.
        if (null == cache) {
            cache = new BlockingQueueCache<>(this);
            ICache<Entity> tempCache = mCacheMap.putIfAbsent(reportUrl, cache);
            if (null != tempCache) {
                cache = tempCache;
            }
        }
        return cache;
    }

    private void removeCacheData() {
        //丢弃缓存中的数据，防止内存过大
        for (ICache<Entity> cache : mCacheMap.values()) {
            cache.removeData();
        }
    }

    @Override
    public void removeCache(String reportUrl) {
        mCacheMap.remove(reportUrl);
    }

    @Override
    public ICache<Entity> getCache(String reportUrl) {
        return mCacheMap.get(reportUrl);
    }

    @Override
    public void limitNotify() {
    }

    /**
     * 开始crash上报
     */
    @Override
    public void startCrashReport() {
        mSerializeManager.startCrashReport();
    }

    private void startReportInternal() {
        if (Configuration.getInstance().getIsGetServerConfig()) {
            startReport(mCacheMap);
        }
    }

    /**
     * 将Entity序列化成Json串
     */
    public void startReport(Map<String, ICache<Entity>> cacheMap) {

        Map<String, ArrayList<PerfData>> dataMap = new HashMap<>();

        // Grouping uses cache.getUrlKey(), not the map key. Caches under different registered URLs
        // that share a URL key become separate PerfData entries in one list, and caches whose URL
        // key is null are grouped under the null key.
        for (String url : cacheMap.keySet()) {
            ICache<Entity> cache = cacheMap.get(url);
            if (cache == null) {
                continue;
            }
            if (cache.size() == 0) {
                continue;
            }

            ArrayList<Entity> array = new ArrayList<>();
            // Draining empties the cache, so each entity is handed on once.
            cache.getAllData(array);

            // Catches a cache that was emptied between the size check and the drain.
            if (array.size() == 0) {
                continue;
            }

            ArrayList<PerfData> dataList = dataMap.get(cache.getUrlKey());
            if (dataList == null) {
                dataList = new ArrayList<>();
                dataMap.put(cache.getUrlKey(), dataList);
            }

            PerfData perf = new PerfData();

            //设置相关key
            perf.mJsonKey = cache.getJsonKey();
            perf.mLocalKey = cache.getLocalKey();
            perf.mLocalCount = cache.getLocalCacheCount();

            perf.mIsLog = cache.isLogCache();

            // Each entity becomes one JSON element in perf.mData, in queue order.
            for (Entity entity : array) {
                perf.mData.put(entity.toJson());
            }

            dataList.add(perf);
        }

        // If every cache was empty, the serializer is not called.
        if (dataMap.size() != 0) {
            mSerializeManager.startSerialize(dataMap);
        }
    }

    @Override
    public void release() {
        ActivityUtil.getInstance().removeApplicationSwitchMonitor(this);
        mSerializeManager.release();
    }

    @Override
    public void applicationEnterForeground() {
        // 在后台超过1分钟则丢弃缓存数据
        if (mSwitchBackgroundTime != 0 && System.currentTimeMillis() - mSwitchBackgroundTime > 60 * 1000) {
            removeCacheData();
        }
    }

    @Override
    public void applicationEnterBackground() {
        mSwitchBackgroundTime = System.currentTimeMillis();
    }
}
