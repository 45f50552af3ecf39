/*
 * A singleton SQLiteOpenHelper for performance.db. Its schema holds two crash tables with the same
 * layout, an ANR table and a traffic-session table. The DAOs call the synchronized insert, delete
 * and query wrappers, which open the database on demand and log any Throwable before returning
 * their failure value. getInstance takes its Context from PerformanceManager, and release drops
 * the kept instance.
 */
package com.meituan.android.common.performance.serialize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meituan.android.common.performance.PerformanceManager;
import com.meituan.android.common.performance.utils.LogUtil;

/**
 * The SDK's database: stored crashes, ANRs, caught exceptions and the traffic session. Every
 * operation fails quietly (-1, 0 or null), for example before the SDK has a context.
 */
public class CacheDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "performance.db";
    /**
     * Raising this runs onUpgrade, which only reruns onCreate. Every statement uses IF NOT EXISTS,
     * so existing tables are kept as they are and gain no new columns.
     */
    private static final int DB_VERSION = 1;
    private static volatile CacheDBHelper mInstance;

    private CacheDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Before the SDK has a context the helper is not kept, so a later call gets a working one.
     */
    public static CacheDBHelper getInstance() {
        if (mInstance == null) {
            synchronized (CacheDBHelper.class) {
                if (mInstance == null) {
                    Context context = PerformanceManager.getContext();
                    if (context == null) {
                        // Returning inside the lock leaves mInstance null, so every call made
                        // without a context builds a throwaway helper.
                        return new CacheDBHelper(null);
                    }
                    mInstance = new CacheDBHelper(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Only drops the reference and closes nothing, so the next getInstance builds a new helper.
     */
    public static void release() {
        mInstance = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One column list serves both tb_crash and tb_store_crash, so the two tables always share
        // a layout.
        String crashColumns = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, log TEXT, guid TEXT, activity TEXT, version TEXT, "
                + "option TEXT, ts INTEGER, uuid TEXT, city INTEGER, net TEXT, ch TEXT, os TEXT)";
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_crash " + crashColumns);
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_store_crash " + crashColumns);
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_anr (_id INTEGER PRIMARY KEY AUTOINCREMENT, activity TEXT, "
                + "c_activity TEXT, main_thread TEXT, other_thread TEXT, trace_file TEXT, error_msg TEXT, "
                + "short_msg TEXT, guid TEXT, version TEXT, ts INTEGER, uuid TEXT, city INTEGER, net TEXT, ch TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_traffic_session (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Returns the new row id, or -1 on failure, the same value SQLiteDatabase.insert uses;
     * CrashDao.addCrashData checks for -1.
     */
    public synchronized long insert(String table, ContentValues values) {
        try {
            return getWritableDatabase().insert(table, null, values);
        } catch (Throwable e) {
            LogUtil.e("PerformanceManager", "CacheDBHelper - insert : " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Returns the number of rows deleted; the 0 returned on failure cannot be told apart from no
     * matching rows.
     */
    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return getWritableDatabase().delete(table, whereClause, whereArgs);
        } catch (Throwable e) {
            LogUtil.e("PerformanceManager", "CacheDBHelper - delete : " + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * The caller owns the returned cursor and must close it; null means the query itself failed.
     */
    public synchronized Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                     String groupBy, String having, String orderBy) {
        try {
            return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } catch (Throwable e) {
            LogUtil.e("PerformanceManager", "CacheDBHelper - query : " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Runs raw SQL with no bind arguments, so any values have to be written into the string
     * already.
     */
    public synchronized Cursor query(String sql) {
        try {
            return getReadableDatabase().rawQuery(sql, null);
        } catch (Throwable e) {
            LogUtil.e("PerformanceManager", "CacheDBHelper - query : " + e.getMessage(), e);
            return null;
        }
    }
}
