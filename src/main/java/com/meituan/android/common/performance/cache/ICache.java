/*
 * An iterable cache plus the keys and flags that decide where and how its contents are reported.
 */
package com.meituan.android.common.performance.cache;

import java.util.Collection;

/**
 * A cache of collected data with the keys it is reported under.
 */
public interface ICache<E> extends Iterable<E> {
    void setUrlKey(String key);

    String getUrlKey();

    void setJsonKey(String jsonKey);

    String getJsonKey();

    void setLocalKey(String localKey);

    String getLocalKey();

    void setLocalCacheCount(int count);

    int getLocalCacheCount();

    void setLogCache(boolean isLog);

    boolean isLogCache();

    boolean addData(E e);

    /**
     * Fills the given container; the wildcard lets a cache of E feed a collection of any supertype
     * of E.
     */
    void getAllData(Collection<? super E> container);

    int size();

    void removeData();
}
