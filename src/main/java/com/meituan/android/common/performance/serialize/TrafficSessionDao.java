/*
 * Keeps at most one traffic session string in the tb_traffic_session table through this class.
 * Each add first clears the table, and each read returns every row and then clears the table, so a
 * stored value is read at most once.
 */
package com.meituan.android.common.performance.serialize;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class TrafficSessionDao {
    private static CacheDBHelper mDB = CacheDBHelper.getInstance();

    public static boolean deleteTrafficSessionData() {
        mDB.delete("tb_traffic_session", null, null);
        return true;
    }

    public static List<String> getTrafficSessionData() {
        List<String> data = new ArrayList<String>();
        Cursor cursor = null;
        try {
            // Only the content column is selected, so index 0 is that column.
            cursor = mDB.query("SELECT " + "content" + " FROM " + "tb_traffic_session");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    data.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The table is cleared after the read even when the query failed, so a failed read loses
        // the stored session.
        deleteTrafficSessionData();
        return data;
    }

    public static boolean addTrafficSessionData(String session) {
        // The clear happens before the empty check, so passing null or "" removes the stored
        // session and returns false.
        deleteTrafficSessionData();
        if (session == null || session.length() == 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("content", session);
        mDB.insert("tb_traffic_session", values);
        return true;
    }
}
