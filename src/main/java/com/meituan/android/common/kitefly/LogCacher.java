/*
 * Writes each queued log as one row, stamping the app, SDK and OS versions, the token and the
 * process name at insert time. It reads rows back oldest first, grouped by category for upload,
 * and deletes each row once it is sent. All access goes through synchronized methods, and DBCOUNT
 * follows inserts and deletes so the row count is at hand without a query.
 */
package com.meituan.android.common.kitefly;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.meituan.android.common.kitefly.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SQLite cache of logs waiting for upload, one row per log (the LogEntity columns).
 */
class LogCacher extends SQLiteOpenHelper {

    /**
     * Rows in the cache, as this process last counted them.
     */
    static final AtomicInteger DBCOUNT = new AtomicInteger(0);

    private static final String TABLE = "kitefly_log";
    private static final String DEFAULT_CATEGORY = "fe_perf_report";
    /**
     * At most this many rows are read for one flush; the rest wait for the next one.
     */
    private static final int QUERY_LIMIT = 500;

    private final Context mContext;

    LogCacher(Context context) {
        super(context, "kitefly.db", null, 1);
        mContext = context;
        try {
            // Seeds the counter from the table as found, so rows left by an earlier run count; a
            // failure to open or count gives 0, and since the counter is static, each new
            // LogCacher resets it.
            DBCOUNT.set((int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE));
        } catch (Throwable e) {
            DBCOUNT.set(0);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Version 1 schema; insertLog never writes _uploaded, so it reads back as null.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _isMainThread INTEGER, _time INTEGER, _category TEXT, _aversion TEXT,"
                + " _sversion TEXT, _oversion TEXT, _tags TEXT, _token TEXT, _type TEXT,"
                + " _threadId TEXT, _threadName TEXT, _processName TEXT, _uploaded TEXT,"
                + " _status INTEGER, _log TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns false on a null log or any failure, and only a successful insert raises the counter.
     */
    synchronized boolean insertLog(Log log) {
        if (log == null) {
            return false;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("_isMainThread", log.isMainThread ? 1 : 0);
            // An unset time (0 or less) becomes the insert time, as in LogConvertor.populateLog.
            values.put("_time", log.ts > 0 ? log.ts : System.currentTimeMillis());
            values.put("_category", TextUtils.isEmpty(log.reportChannel) ? DEFAULT_CATEGORY : log.reportChannel);
            values.put("_aversion", CommonUtils.obtainAppVersion(mContext));
            values.put("_sversion", KiteFly.VERSION);
            values.put("_oversion", Build.VERSION.RELEASE);
            values.put("_tags", log.optional);
            // Resolved now, so a cached row keeps the token it was written with even if the
            // default token changes, and LogConvertor groups rows by it.
            values.put("_token", KiteFly.obtainToken(mContext));
            values.put("_type", log.tag);
            values.put("_threadId", String.valueOf(log.threadId));
            values.put("_threadName", log.threadName);
            values.put("_processName", CommonUtils.obtainProcessName(mContext));
            values.put("_status", log.status);
            values.put("_log", log.log);
            // SQLiteDatabase.insert returns -1 on failure instead of throwing.
            boolean ok = getWritableDatabase().insert(TABLE, null, values) != -1;
            if (ok) {
                DBCOUNT.incrementAndGet();
            }
            return ok;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The oldest rows, grouped by category (report channel).
     */
    synchronized Map<String, List<LogEntity>> queryLogs() {
        Map<String, List<LogEntity>> ret = new LinkedHashMap<String, List<LogEntity>>();
        // _id autoincrements, so ordering by it gives oldest first; with 1200 rows, one flush
        // reads rows 1 to 500, and the next starts at 501 once those are deleted.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id",
                String.valueOf(QUERY_LIMIT));
        try {
            while (c.moveToNext()) {
                LogEntity e = new LogEntity();
                e._id = c.getInt(c.getColumnIndexOrThrow("_id"));
                e._isMainThread = c.getInt(c.getColumnIndexOrThrow("_isMainThread"));
                e._time = c.getLong(c.getColumnIndexOrThrow("_time"));
                e._category = c.getString(c.getColumnIndexOrThrow("_category"));
                e._aversion = c.getString(c.getColumnIndexOrThrow("_aversion"));
                e._sversion = c.getString(c.getColumnIndexOrThrow("_sversion"));
                e._oversion = c.getString(c.getColumnIndexOrThrow("_oversion"));
                e._tags = c.getString(c.getColumnIndexOrThrow("_tags"));
                e._token = c.getString(c.getColumnIndexOrThrow("_token"));
                e._type = c.getString(c.getColumnIndexOrThrow("_type"));
                e._threadId = c.getString(c.getColumnIndexOrThrow("_threadId"));
                e._threadName = c.getString(c.getColumnIndexOrThrow("_threadName"));
                e._processName = c.getString(c.getColumnIndexOrThrow("_processName"));
                e._uploaded = c.getString(c.getColumnIndexOrThrow("_uploaded"));
                e._status = c.getInt(c.getColumnIndexOrThrow("_status"));
                e._log = c.getString(c.getColumnIndexOrThrow("_log"));
                // The LinkedHashMap keeps categories in the order of their oldest row.
                List<LogEntity> list = ret.get(e._category);
                if (list == null) {
                    list = new ArrayList<LogEntity>();
                    ret.put(e._category, list);
                }
                list.add(e);
            }
        } finally {
            // Closed in finally, so a missing column, which getColumnIndexOrThrow throws on, does
            // not leave the cursor open.
            c.close();
        }
        return ret;
    }

    synchronized void deleteUploadedLog(String id) {
        // id is the row's _id as text; an absent id deletes nothing and leaves the counter alone.
        int n = getWritableDatabase().delete(TABLE, "_id = ?", new String[]{id});
        if (n > 0) {
            DBCOUNT.addAndGet(-n);
        }
    }
}
