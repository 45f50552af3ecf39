/*
 * Static read, add and delete access to tb_crash, mapping rows to and from CrashEntity; all
 * database work goes through CacheDBHelper.
 */
package com.meituan.android.common.performance.serialize;

import android.content.ContentValues;
import android.database.Cursor;

import com.meituan.android.common.performance.statistics.crash.CrashEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Static access to tb_crash, the crashes caught by CrashStatisticsManager.
 */
public class CrashDao {
    private static final String TABLE = "tb_crash";

    /**
     * Removes every row that shares the guid, so duplicates go together; returns true whatever
     * CacheDBHelper reports.
     */
    public static boolean deleteCrashData(String guid) {
        CacheDBHelper.getInstance().delete(TABLE, "guid = ?", new String[] {guid});
        return true;
    }

    public static List<CrashEntity> getCrashData() {
        List<CrashEntity> data = new ArrayList<CrashEntity>();
        Cursor cursor = null;
        try {
            // The indexes read below follow this projection, not the table's column order, which
            // starts with _id; here log is index 0.
            cursor = CacheDBHelper.getInstance().query(TABLE, new String[] {
                    "log", "guid", "activity", "version", "option", "ts", "uuid", "city", "net", "ch", "os"},
                    null, null, null, null, null);
            // No cursor or no rows gives an empty list, never null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CrashEntity entity = new CrashEntity();
                    entity.setLog(cursor.getString(0));
                    entity.setGuid(cursor.getString(1));
                    entity.setCrashActivityName(cursor.getString(2));
                    entity.setcVersion(cursor.getString(3));
                    entity.setOption(cursor.getString(4));
                    // ts and city are read as longs to match their INTEGER columns.
                    entity.setTs(cursor.getLong(5));
                    entity.setUuid(cursor.getString(6));
                    entity.setCity(cursor.getLong(7));
                    entity.setNet(cursor.getString(8));
                    entity.setCh(cursor.getString(9));
                    entity.setOs(cursor.getString(10));
                    data.add(entity);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            // ignore
        } finally {
            // Closed in finally, so a mapping failure partway through still frees the cursor and
            // returns the rows read so far.
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    public static boolean addCrashData(CrashEntity entity) {
        if (entity == null) {
            return false;
        }
        // Keys must match the tb_crash column names; _id is left out so that SQLite assigns it.
        ContentValues values = new ContentValues();
        values.put("log", entity.getLog());
        values.put("guid", entity.getGuid());
        values.put("activity", entity.getCrashActivityName());
        values.put("version", entity.getcVersion());
        values.put("option", entity.getOption());
        values.put("ts", entity.getTs());
        values.put("uuid", entity.getUuid());
        values.put("city", entity.getCity());
        values.put("net", entity.getNet());
        values.put("ch", entity.getCh());
        values.put("os", entity.getOs());
        // False only when the insert wrapper returned -1, which it also does for any error it
        // caught.
        return CacheDBHelper.getInstance().insert(TABLE, values) != -1;
    }
}
