/*
 * Reads and clears every stored ANR through CacheDBHelper, mapping each tb_anr row to an AnrEntity
 * by column position.
 */
package com.meituan.android.common.performance.serialize;

import android.database.Cursor;

import com.meituan.android.common.performance.statistics.anr.AnrEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Static access to tb_anr.
 */
public class AnrDao {
    private static final String TABLE = "tb_anr";
    /**
     * This order fixes the cursor indexes read in getAnrData, so adding or reordering a column
     * means changing both places.
     */
    private static final String[] COLUMNS = {"activity", "c_activity", "main_thread", "other_thread", "trace_file",
            "error_msg", "short_msg", "guid", "version", "ts", "uuid", "city", "net", "ch"};

    /**
     * Deletes every row, since there is no where clause, and returns true even when CacheDBHelper
     * failed and deleted nothing.
     */
    public static boolean deleteAnrData() {
        CacheDBHelper.getInstance().delete(TABLE, null, null);
        return true;
    }

    public static List<AnrEntity> getAnrData() {
        List<AnrEntity> data = new ArrayList<AnrEntity>();
        Cursor cursor = null;
        try {
            // A null cursor from a failed query, or an empty table, leaves the list empty rather
            // than null.
            cursor = CacheDBHelper.getInstance().query(TABLE, COLUMNS, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    AnrEntity entity = new AnrEntity();
                    entity.setActivity(cursor.getString(0));
                    entity.setcActivity(cursor.getString(1));
                    entity.setMainThread(cursor.getString(2));
                    entity.setOtherThread(cursor.getString(3));
                    entity.setTraceFile(cursor.getString(4));
                    entity.setErrorMsg(cursor.getString(5));
                    entity.setShortMsg(cursor.getString(6));
                    entity.setGuid(cursor.getString(7));
                    entity.setAnrVersion(cursor.getString(8));
                    entity.setTimestamp(cursor.getLong(9));
                    entity.setUuid(cursor.getString(10));
                    // city is read as a long, like ts, to match its INTEGER column.
                    entity.setCity(cursor.getLong(11));
                    entity.setNet(cursor.getString(12));
                    entity.setCh(cursor.getString(13));
                    data.add(entity);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            // ignore
        } finally {
            // Closed on every path, including when a row fails to map; rows mapped before the
            // failure stay in the returned list.
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }
}
