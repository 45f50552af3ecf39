/*
 * Base for statistics collectors: init registers a cache in the shared factory under getKey,
 * points it at a fixed collection URL and sets its local cache count to 10, and release removes
 * the cache under that same key.
 */
package com.meituan.android.common.performance.statistics;

import com.meituan.android.common.performance.cache.CacheManagerFactory;
import com.meituan.android.common.performance.cache.ICache;

public class AbstractStatisticsEntity implements IStatisticsEntity{
	private static final String RATE_URL = "http://metrics.collector.example/api/collect";

	protected ICache<Entity> mCache;

	@Override
	public void init(){
		mCache = CacheManagerFactory.getInstance().<Entity>registerCache(getKey());
		mCache.setLocalKey(getKey());
		mCache.setUrlKey(RATE_URL);
		mCache.setLocalCacheCount(10);
	}

	@Override
	public void release() {
		CacheManagerFactory.getInstance().removeCache(getKey());
	}

	@Override
	public String getKey() {
		// The key is the runtime class name, so every instance of one subclass uses the same key.
		return this.getClass().getName();
	}
}
