/*
 * Base cache that stores the keys and settings a cache manager reads when it packages data for
 * upload, plus a size limit and a notifier. The data methods here are stubs that hold nothing, so
 * a subclass must override addData, getAllData, size and removeData before anything is kept. Each
 * key setter ignores null or blank input and keeps its earlier value, and the count setter ignores
 * negative counts.
 */
package com.meituan.android.common.performance.cache;

import java.util.Collection;
import java.util.Iterator;

/**
 * 抽象Cache，提供一些公共方法以及一些空方法
 * 继承的时候，可重写所有非final方法
 *
 */
abstract class AbstractCache<E> implements ICache<E> {

    //发送缓存数据的url key
    protected String mUrlKey;

    //序列化json后的key
    protected String mJsonKey;

    //序列化到本地的key
    protected String mLocalKey;

    //本地保存多少个序列化文件
    protected int mLocalCacheCount = 0;

    //内容超过size就通知
    protected int mLimitSize = -1;

    //接受通知的实例
    protected ILimitNotify mLimitNotify;

    // 是否以log的形式上传
    protected boolean mIsLogCache;

    /**
     * Leaves mLimitSize at -1, so no limit applies: the add check in the queue subclass also
     * requires the limit to be positive.
     */
    public AbstractCache(ILimitNotify notify) {
        mLimitNotify = notify;
    }

    public AbstractCache(ILimitNotify notify, int limitSize) {
        mLimitNotify = notify;
        mLimitSize = limitSize;
    }

    /**
     * 重新设置通知器
     */
    public void setLimitNotify(ILimitNotify notify) {
        mLimitNotify = notify;
    }

    /**
     * 调用通知器
     */
    public void limitNotify() {
        // With no notifier set this call does nothing, so a cache can reach its limit without
        // failing.
        if (null != mLimitNotify) {
            mLimitNotify.limitNotify();
        }
    }

    /**
     * 设置通知大小
     */
    public void setLimit(int limitSize) {
        mLimitSize = limitSize;
    }

    /**
     * 添加数据到Cache
     */
    public boolean addData(E e) {
        return false;
    }

    /**
     * 获取缓存到的所有数据
     */
    public void getAllData(Collection<? super E> container) {

    }

    /**
     * 获取数据数量
     */
    public int size() {
        return 0;
    }

    /**
     * 清除缓存的数据
     */
    public void removeData() {

    }

    @Override
    public void setUrlKey(String key) {
        // trim turns text such as "  " into an empty string, so a blank key is dropped and the
        // earlier key stays in place, which may still be null.
        if (key == null || key.trim().length() == 0) {
            return;
        }
        mUrlKey = key;
    }

    @Override
    public String getUrlKey() {
        return mUrlKey;
    }

    @Override
    public void setLocalCacheCount(int count) {
        // Zero is accepted; only negative counts are ignored.
        if (count < 0) {
            return;
        }
        mLocalCacheCount = count;
    }

    @Override
    public int getLocalCacheCount() {
        return mLocalCacheCount;
    }

    @Override
    public void setLocalKey(String localKey) {
        if (localKey == null || localKey.trim().length() == 0) {
            return;
        }
        mLocalKey = localKey;
    }

    @Override
    public String getLocalKey() {
        return mLocalKey;
    }

    @Override
    public void setJsonKey(String jsonKey) {
        if (jsonKey == null || jsonKey.trim().length() == 0) {
            return;
        }
        mJsonKey = jsonKey;
    }

    @Override
    public String getJsonKey() {
        return mJsonKey;
    }

    @Override
    public void setLogCache(boolean isLog) {
        mIsLogCache = isLog;
    }

    @Override
    public boolean isLogCache() {
        return mIsLogCache;
    }

    @Override
    public Iterator<E> iterator() {
        // The iterator is empty from the start because hasNext returns false, so a for-each over a
        // subclass that does not override this runs zero times.
        return new Iterator<E>() {
            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public E next() {
                return null;
            }

            @Override
            public void remove() {

            }
        };
    }
}
