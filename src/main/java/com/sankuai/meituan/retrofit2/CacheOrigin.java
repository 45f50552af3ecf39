/*
 * CacheOrigin has no fields. Builder is the only way to get an instance, and each build returns a
 * new one.
 */
package com.sankuai.meituan.retrofit2;

/**
 * Where a request may be answered from; requests built here always go to the network.
 */
public final class CacheOrigin {
    private CacheOrigin() {
    }

    public static final class Builder {
        public CacheOrigin build() {
            return new CacheOrigin();
        }
    }
}
