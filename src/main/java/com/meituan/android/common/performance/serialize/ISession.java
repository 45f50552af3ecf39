/*
 * A source of one session payload, readable live or from the database, under a key and a type
 * string.
 */
package com.meituan.android.common.performance.serialize;

/**
 * A session registered with SessionManager; getType is "logs" or "tsd".
 */
public interface ISession {
    String getKey();

    String getSession();

    String getSessionFromDB();

    void clearDB();

    String getType();
}
